/*
 * Finished timer session held until the user confirms or cancels saving.
 */
package com.tormerix.sja.ui.viewmodel

data class PendingRecord(
    val projectId: Long,
    val startTime: Long,
    val endTime: Long,
    val durationSeconds: Long,
    val note: String
)
