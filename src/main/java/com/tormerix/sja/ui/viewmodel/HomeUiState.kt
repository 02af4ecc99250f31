/*
 * Holds the home screen's full state as one immutable snapshot; the view model replaces it through
 * copy on every change, and the screen redraws from it.
 */
package com.tormerix.sja.ui.viewmodel

import com.tormerix.sja.data.model.Message
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord

/**
 * A null pendingRecord means no finished session is waiting for confirmation; a null editingRecord
 * means no record is open in the edit dialog.
 */
data class HomeUiState(
    val projects: List<Project> = emptyList(),
    val activeProjects: List<Project> = emptyList(),
    val isRunning: Boolean = false,
    val elapsedSeconds: Long = 0,
    val selectedProjectId: Long? = null,
    val note: String = "",
    val message: String? = null,
    // 今日记录
    val todayRecords: List<TimeRecord> = emptyList(),
    val todayTotalHours: Double = 0.0,
    val pendingRecord: PendingRecord? = null,
    val editingRecord: TimeRecord? = null,
    // 消息
    val messages: List<Message> = emptyList(),
    val unreadMessageCount: Int = 0
)
