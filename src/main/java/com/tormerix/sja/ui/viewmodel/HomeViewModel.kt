/*
 * Drives the home screen: a seconds timer, today's time records and the message list, all
 * published through one state flow. Data loads run on the IO dispatcher and write back with
 * update, so each change is merged into the newest state. A timing session follows start, then
 * pause or stop; stop can produce a pending record, which confirmSave writes or cancelSave
 * discards. Every write to the record or message repositories is followed by a reload, so the
 * lists and totals follow the stored data.
 */
package com.tormerix.sja.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormerix.sja.data.db.getDayEnd
import com.tormerix.sja.data.db.getDayStart
import com.tormerix.sja.data.db.toHours
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.data.repository.MessageRepository
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Splits a count of seconds into zero-padded hours, minutes and seconds; for example 3725 gives 1
 * h, 2 min, 5 s, so "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
 */
fun Long.toTimerString(): String {
    val h = this / 3600
    val m = (this % 3600) / 60
    val s = this % 60
    return "%02d:%02d:%02d".format(h, m, s)
}

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val projectRepo = ProjectRepository(application)
    private val recordRepo = RecordRepository(application)
    private val messageRepo = MessageRepository(application)

    /**
     * The only writable state; every method changes it through update or by reading value, and the
     * screen observes the read-only uiState.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * At most one ticking coroutine; it is cancelled by pause, stop, reset and onCleared.
     */
    private var timerJob: Job? = null

    /**
     * The three loads start as separate coroutines, so their results can arrive in any order.
     */
    init {
        loadProjects()
        loadTodayRecords()
        loadMessages()
    }

    /** 刷新项目列表 */
    fun refreshProjects() {
        loadProjects()
    }

    private fun loadProjects() {
        viewModelScope.launch(Dispatchers.IO) {
            val all = projectRepo.getAll()
            val inProgress = all.filter { it.status == Project.STATUS_ACTIVE }
            // An existing selection is kept even if that project is no longer active; without one,
            // the first active project is chosen, or null if none is active.
            _uiState.update { state ->
                state.copy(
                    projects = all,
                    activeProjects = inProgress,
                    selectedProjectId = state.selectedProjectId ?: inProgress.firstOrNull()?.id
                )
            }
        }
    }

    private fun loadTodayRecords() {
        viewModelScope.launch(Dispatchers.IO) {
            // The day bounds come from the current calendar, so "today" is the device's local day
            // at the moment of loading.
            val cal = Calendar.getInstance()
            val from = getDayStart(cal)
            val to = getDayEnd(cal)
            val records = recordRepo.getBetween(from, to)
            // Durations are summed in seconds and only then turned into hours, so 5400 + 1800
            // seconds becomes one value for 2 hours.
            val totalSeconds = records.sumOf { it.durationSeconds }
            _uiState.update { it.copy(todayRecords = records, todayTotalHours = totalSeconds.toHours()) }
        }
    }

    /** 刷新今日记录 */
    fun refreshTodayRecords() {
        loadTodayRecords()
    }

    fun selectProject(id: Long?) {
        _uiState.update { it.copy(selectedProjectId = id) }
    }

    fun updateNote(note: String) {
        _uiState.update { it.copy(note = note) }
    }

    fun startTimer() {
        // The guard stops a second tap from starting a second ticking loop that would double the
        // count.
        if (_uiState.value.isRunning) return
        _uiState.update { it.copy(isRunning = true) }
        timerJob?.cancel()
        // Elapsed time grows by one per tick and is not reset here, so a pause followed by start
        // resumes the count.
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                _uiState.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
            }
        }
    }

    fun pauseTimer() {
        timerJob?.cancel()
        _uiState.update { it.copy(isRunning = false) }
    }

    fun stopTimer() {
        timerJob?.cancel()
        val state = _uiState.value
        // With no project chosen or nothing counted, the count is cleared without a record or
        // message.
        if (state.selectedProjectId == null || state.elapsedSeconds <= 0) {
            _uiState.update { it.copy(isRunning = false, elapsedSeconds = 0) }
            return
        }
        // Sessions under 600 seconds are discarded with a message telling the user to log such
        // time with a quick add.
        if (state.elapsedSeconds < 600) {
            _uiState.update { it.copy(isRunning = false, elapsedSeconds = 0, message = "不满十分钟，不做工时记录。如有零碎时间，请汇总完，用补录的形式记录。") }
            return
        }
        // The start is worked back from the count: 900 seconds counted gives a start 900000 ms
        // before now, so paused time is not included in the span.
        val startTime = System.currentTimeMillis() - state.elapsedSeconds * 1000
        val endTime = System.currentTimeMillis()
        // The elapsed count and note stay in place so the display keeps the session until
        // confirmSave or cancelSave clears it.
        _uiState.update {
            it.copy(
                isRunning = false,
                pendingRecord = PendingRecord(
                    projectId = state.selectedProjectId,
                    startTime = startTime,
                    endTime = endTime,
                    durationSeconds = state.elapsedSeconds,
                    note = state.note
                )
            )
        }
    }

    fun confirmSave() {
        // Without a pending record there is nothing to save, so the call does nothing.
        val pending = _uiState.value.pendingRecord ?: return
        viewModelScope.launch(Dispatchers.IO) {
            recordRepo.insert(TimeRecord(
                projectId = pending.projectId,
                startTime = pending.startTime,
                endTime = pending.endTime,
                durationSeconds = pending.durationSeconds,
                note = pending.note
            ))
            // The reload starts its own coroutine, so the record list may refresh after the
            // message below appears.
            loadTodayRecords()
            _uiState.update { it.copy(elapsedSeconds = 0, note = "", message = "已保存工时记录", pendingRecord = null) }
        }
    }

    /**
     * The timer was already stopped by stopTimer, so only the session values need clearing.
     */
    fun cancelSave() {
        _uiState.update { it.copy(elapsedSeconds = 0, note = "", pendingRecord = null) }
    }

    /**
     * The note and any pending record stay as they are.
     */
    fun resetTimer() {
        timerJob?.cancel()
        _uiState.update { it.copy(isRunning = false, elapsedSeconds = 0) }
    }

    /** 一键补录：projectId 由调用方显式传入，记录从当天 9 点开始 */
    suspend fun submitQuickAdd(projectId: Long, dateMillis: Long, hours: Double, note: String): Boolean {
        // Non-positive hours or project ids are rejected with false and nothing is written.
        if (hours <= 0 || projectId <= 0L) return false
        return withContext(Dispatchers.IO) {
            // Hours become whole seconds, fractions dropped: 1.5 hours gives 5400 seconds, so the
            // end lands 5400000 ms after the start.
            val duration = (hours * 3600).toLong()
            // Nine hours are added to dateMillis as given; the result is the record's start.
            val startMillis = dateMillis + 9 * 3600 * 1000L
            recordRepo.insert(TimeRecord(
                projectId = projectId,
                startTime = startMillis,
                endTime = startMillis + duration * 1000L,
                durationSeconds = duration,
                note = note
            ))
            // The caller waits for the insert to finish; the list reload runs separately.
            loadTodayRecords()
            _uiState.update { it.copy(message = "补录成功") }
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
        // An id of zero or below is treated as not stored, so no update is sent.
        if (record.id <= 0L) return
        viewModelScope.launch(Dispatchers.IO) {
            recordRepo.update(record)
            loadTodayRecords()
            _uiState.update { it.copy(message = "记录已更新", editingRecord = null) }
        }
    }

    /**
     * Clearing editingRecord closes the edit dialog once the delete has run.
     */
    fun deleteRecord(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            recordRepo.delete(id)
            loadTodayRecords()
            _uiState.update { it.copy(message = "记录已删除", editingRecord = null) }
        }
    }

    /**
     * Called after the screen shows a message, so the same text is not shown again.
     */
    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    // ============ 消息中心相关 ============

    private fun loadMessages() {
        // The unread count is read from the repository on its own, not counted from the loaded
        // list.
        viewModelScope.launch(Dispatchers.IO) {
            val messages = messageRepo.getAll()
            val unreadCount = messageRepo.getUnreadCount()
            _uiState.update { it.copy(messages = messages, unreadMessageCount = unreadCount) }
        }
    }

    /**
     * The list is reloaded so the unread badge and read marks reflect the change.
     */
    fun markMessageAsRead(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            messageRepo.markAsRead(id)
            loadMessages()
        }
    }

    fun deleteMessage(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            messageRepo.delete(id)
            loadMessages()
            _uiState.update { it.copy(message = "消息已删除") }
        }
    }

    fun refreshMessages() {
        loadMessages()
    }

    override fun onCleared() {
        timerJob?.cancel()
        super.onCleared()
    }
}
