/*
 * Holds the statistics screen state in one StateFlow and recomputes it from the record and project
 * repositories. Each setter first writes its choice into the state and then calls refresh. Refresh
 * snapshots the state on the IO dispatcher, derives the date ranges and copies the totals back,
 * leaving other fields untouched. loadProjects runs once at creation and seeds the project
 * selection before the first refresh.
 */
package com.tormerix.sja.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormerix.sja.data.db.getDayEnd
import com.tormerix.sja.data.db.getDayStart
import com.tormerix.sja.data.db.getMonthEnd
import com.tormerix.sja.data.db.getMonthStart
import com.tormerix.sja.data.db.getWeekEnd
import com.tormerix.sja.data.db.getWeekStart
import com.tormerix.sja.data.db.getYearEnd
import com.tormerix.sja.data.db.getYearStart
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatsViewModel(application: Application) : AndroidViewModel(application) {

    private val recordRepo  = RecordRepository(application)
    private val projectRepo = ProjectRepository(application)

    /**
     * Every write goes through update, so each copy is applied to the latest value.
     */
    private val _uiState = MutableStateFlow(StatsUiState())
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()

    init { loadProjects() }

    /**
     * An existing selection is kept; otherwise the first project is chosen, or null when the list
     * is empty.
     */
    fun loadProjects() {
        viewModelScope.launch(Dispatchers.IO) {
            val projects = projectRepo.getAll()
            _uiState.update { it.copy(
                projects = projects,
                selectedProjectId = it.selectedProjectId ?: projects.firstOrNull()?.id
            )}
            // Runs after the update, so the state that refresh reads already holds the loaded
            // projects.
            refresh()
        }
    }

    /**
     * Keeps the month and day; with the lenient Calendar, 29 Feb 2024 moved to 2023 becomes 1 Mar
     * 2023.
     */
    fun setYear(year: Int) {
        _uiState.update { it.copy(selectedYear = year, selectedDate = Calendar.getInstance().apply {
            timeInMillis = it.selectedDate
            set(Calendar.YEAR, year)
        }.timeInMillis) }
        refresh()
    }

    /**
     * Refresh never reads mainTab, so the same date, period and project give the same figures.
     */
    fun setMainTab(tab: StatsMainTab) {
        _uiState.update { it.copy(mainTab = tab) }
        refresh()
    }

    fun setSubPeriod(period: SubPeriod) {
        _uiState.update { it.copy(subPeriod = period) }
        refresh()
    }

    fun setSelectedDate(dateMillis: Long) {
        // Keeps selectedYear in step with the chosen date, as setYear does the other way round.
        _uiState.update { it.copy(selectedDate = dateMillis, selectedYear = Calendar.getInstance().apply {
            timeInMillis = dateMillis
        }.get(Calendar.YEAR)) }
        refresh()
    }

    fun setSelectedProject(projectId: Long?) {
        _uiState.update { it.copy(selectedProjectId = projectId) }
        refresh()
    }

    /**
     * Each call launches its own coroutine and reads the state when that coroutine starts, not
     * when refresh was called.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val state = _uiState.value
            val date  = Calendar.getInstance().also { it.timeInMillis = state.selectedDate }

            // 计算当前子周期的起止
            val (periodStart, periodEnd) = when (state.subPeriod) {
                SubPeriod.Day   -> getDayStart(date)   to getDayEnd(date)
                SubPeriod.Week  -> getWeekStart(date)  to getWeekEnd(date)
                SubPeriod.Month -> getMonthStart(date) to getMonthEnd(date)
            }

            // 所选日期所在周、月及所选年份的总时长
            val weekHours  = recordRepo.getTotalHoursBetween(getWeekStart(date),  getWeekEnd(date))
            // Week and month totals follow selectedDate whatever subPeriod is chosen.
            val monthHours = recordRepo.getTotalHoursBetween(getMonthStart(date), getMonthEnd(date))
            // The year total uses selectedYear, which the setters keep in step with selectedDate.
            val yearHours  = recordRepo.getTotalHoursBetween(getYearStart(state.selectedYear), getYearEnd(state.selectedYear))

            // 当前子周期各项目时长
            val byProject = recordRepo.getHoursByProjectBetween(periodStart, periodEnd)
            // Drops zero-hour projects; projectComparison keeps them all.
            val activeByProject = byProject.filter { it.second > 0.0 }

            // 所选项目（未选时取第一个项目）的月度与季度时长
            val projectId = state.selectedProjectId ?: state.projects.firstOrNull()?.id
            // With no project, both distributions become empty lists rather than null.
            val monthly  = projectId?.let {
                recordRepo.getMonthlyHoursForProjectYear(it, state.selectedYear)
            } ?: emptyList()
            val quarterly = projectId?.let {
                recordRepo.getQuarterlyHoursForProjectYear(it, state.selectedYear)
            } ?: emptyList()

            // Only the computed fields are replaced, so selections made while the queries ran are
            // kept.
            _uiState.update { it.copy(
                summaryWeek = weekHours, summaryMonth = monthHours, summaryTotal = yearHours,
                projectComparison = byProject, projectRatio = activeByProject,
                monthlyDistribution = monthly, quarterlyDistribution = quarterly
            )}
        }
    }
}
