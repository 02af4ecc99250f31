/*
 * Holds the project list screen's state in one StateFlow and keeps it in step with the project and
 * time-record repositories. Each change writes through a repository on the IO dispatcher and then
 * calls loadProjects. loadProjects reads the query and status filter back from the state, so
 * callers store them first. A detail view holds one selected project with its records and total
 * hours, which are recomputed from the records after each record edit or delete. Reordering
 * happens in memory in moveProject and is written only when saveProjectOrder runs.
 */
package com.tormerix.sja.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProjectsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ProjectRepository(application)
    private val recordRepo = RecordRepository(application)

    /**
     * Every change goes through update with copy, so coroutines running at the same time each
     * apply their change to the latest state rather than overwriting it.
     */
    private val _uiState = MutableStateFlow(ProjectsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        // Loads the list once on creation, using the default query and filter from
        // ProjectsUiState.
        loadProjects()
    }

    /**
     * Each call launches its own coroutine on viewModelScope and calls are not serialized, so when
     * loads overlap, the one that finishes last decides the list shown.
     */
    fun loadProjects() {
        viewModelScope.launch(Dispatchers.IO) {
            val state = _uiState.value
            // A blank filter is passed to the search as null rather than as an empty string.
            val statusFilter = state.statusFilter.takeIf { it.isNotBlank() }
            val results = repository.search(state.query, statusFilter)
            // Maps each project id to a pair of hours and cost, with one getTotalHours query per
            // project; for example, 12.5 hours at a rate of 40.0 gives (12.5, 500.0).
            val stats = mutableMapOf<Long, Pair<Double, Double>>()
            for (p in results) {
                val hours = repository.getTotalHours(p.id)
                stats[p.id] = hours to (hours * p.hourlyRate)
            }
            // The total covers only the projects matched by the current query and filter; an empty
            // result gives 0.0.
            val totalLaborCost = stats.values.sumOf { it.second }
            _uiState.update {
                it.copy(projects = results, totalLaborCost = totalLaborCost, projectStats = stats)
            }
        }
    }

    /**
     * Stores the query before reloading, because loadProjects reads it from the state.
     */
    fun setQuery(query: String) {
        _uiState.update { it.copy(query = query) }
        loadProjects()
    }

    fun setStatusFilter(filter: String) {
        _uiState.update { it.copy(statusFilter = filter) }
        loadProjects()
    }

    suspend fun addProject(
        name: String,
        description: String,
        manager: String,
        hourlyRate: Double,
        amount: Double,
        status: String,
        color: Int
    ): Boolean {
        // The blank check runs on the untrimmed name. The duplicate check and the stored name both
        // use the trimmed form, so " A " is saved as "A".
        if (name.isBlank()) return false
        val trimmedName = name.trim()
        return withContext(Dispatchers.IO) {
            if (repository.existsByName(trimmedName)) {
                _uiState.update { it.copy(message = "您输入的项目名称已经存在") }
                false
            } else {
                // Places the new order one above the current maximum; for example, 7 becomes 8.
                val sortOrder = repository.getMaxSortOrder() + 1
                val project = Project(
                    name = trimmedName,
                    description = description,
                    manager = manager,
                    hourlyRate = hourlyRate,
                    amount = amount,
                    status = status,
                    color = color,
                    sortOrder = sortOrder
                )
                repository.insert(project)
                _uiState.update { it.copy(message = "项目已添加") }
                // loadProjects launches separately, so this returns true before the list has
                // refreshed.
                loadProjects()
                true
            }
        }
    }

    /**
     * The detail state appears only once the records query finishes, and seconds become hours; for
     * example, 5400 s gives 1.5.
     */
    fun showProjectDetail(project: Project) {
        viewModelScope.launch(Dispatchers.IO) {
            val records = recordRepo.getByProject(project.id)
            val totalSeconds = records.sumOf { it.durationSeconds }
            val totalHours = totalSeconds / 3600.0
            _uiState.update {
                it.copy(
                    selectedProjectForDetail = project,
                    selectedProjectRecords = records,
                    selectedProjectTotalHours = totalHours
                )
            }
        }
    }

    fun hideProjectDetail() {
        _uiState.update { it.copy(selectedProjectForDetail = null, selectedProjectRecords = emptyList(), editingRecord = null) }
    }

    suspend fun updateProject(project: Project): Boolean {
        // A non-positive id or blank name returns false without touching storage.
        if (project.id <= 0 || project.name.isBlank()) return false
        return withContext(Dispatchers.IO) {
            repository.update(project)
            val currentDetail = _uiState.value.selectedProjectForDetail
            // Refreshes the detail view only when the edited project is the one shown, and
            // replaces it with the passed-in object.
            if (currentDetail != null && currentDetail.id == project.id) {
                val records = recordRepo.getByProject(project.id)
                val totalSeconds = records.sumOf { it.durationSeconds }
                val totalHours = totalSeconds / 3600.0
                _uiState.update {
                    it.copy(
                        selectedProjectForDetail = project,
                        selectedProjectRecords = records,
                        selectedProjectTotalHours = totalHours,
                        message = "项目已更新"
                    )
                }
            } else {
                _uiState.update { it.copy(message = "项目已更新") }
            }
            loadProjects()
            true
        }
    }

    fun showEditRecord(record: TimeRecord) {
        _uiState.update { it.copy(editingRecord = record) }
    }

    fun hideEditRecord() {
        _uiState.update { it.copy(editingRecord = null) }
    }

    fun updateRecord(record: TimeRecord) {
        // A non-positive id returns without any change; on success editingRecord is set to null.
        if (record.id <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            recordRepo.update(record)
            val detail = _uiState.value.selectedProjectForDetail
            if (detail != null) {
                val records = recordRepo.getByProject(detail.id)
                val totalSeconds = records.sumOf { it.durationSeconds }
                val totalHours = totalSeconds / 3600.0
                _uiState.update {
                    it.copy(
                        selectedProjectRecords = records,
                        selectedProjectTotalHours = totalHours,
                        editingRecord = null,
                        message = "记录已更新"
                    )
                }
            } else {
                _uiState.update { it.copy(editingRecord = null, message = "记录已更新") }
            }
            loadProjects()
        }
    }

    /**
     * Unlike deleteProjectByName, this sets no message.
     */
    fun deleteProject(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.delete(id)
            loadProjects()
        }
    }

    fun deleteProjectByName(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val count = repository.deleteByName(name.trim())
            // The message is set only if the repository reports at least one deleted row; the list
            // reloads either way.
            if (count > 0) {
                _uiState.update { it.copy(message = "删除成功") }
            }
            loadProjects()
        }
    }

    fun deleteRecord(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            recordRepo.delete(id)
            // With no project shown in detail, only the list is reloaded and no message is set.
            val detail = _uiState.value.selectedProjectForDetail
            if (detail != null) {
                val records = recordRepo.getByProject(detail.id)
                val totalSeconds = records.sumOf { it.durationSeconds }
                val totalHours = totalSeconds / 3600.0
                _uiState.update {
                    it.copy(selectedProjectRecords = records, selectedProjectTotalHours = totalHours, message = "记录已删除")
                }
            }
            loadProjects()
        }
    }

    /**
     * Changes only the in-memory order, and out-of-range indices are ignored; for example, moving
     * index 0 to 2 in [A, B, C] gives [B, C, A].
     */
    fun moveProject(fromIndex: Int, toIndex: Int) {
        val list = _uiState.value.projects.toMutableList()
        if (fromIndex >= 0 && fromIndex < list.size && toIndex >= 0 && toIndex < list.size) {
            val item = list.removeAt(fromIndex)
            list.add(toIndex, item)
            _uiState.update { it.copy(projects = list) }
        }
    }

    fun saveProjectOrder() {
        viewModelScope.launch(Dispatchers.IO) {
            val list = _uiState.value.projects
            val size = list.size
            // The first project gets the highest sort order
            val orders = list.mapIndexed { index, project -> project.id to (size - index) }.toMap()
            repository.updateSortOrders(orders)
            _uiState.update { it.copy(message = "排序已保存") }
        }
    }

    fun setMessage(message: String) {
        // Only one message is held, so a new one replaces any that was not cleared.
        _uiState.update { it.copy(message = message) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }
}
