/*
 * Holds the backup screen's state as one immutable snapshot: local and cloud settings, backup list
 * and totals, an optional message, and dialog visibility flags.
 */
package com.tormerix.sja.ui.viewmodel

import com.tormerix.sja.data.backup.BackupInfo

/**
 * Defaults mean nothing enabled, zero totals, no backups, no message and both dialogs hidden;
 * copy() gives changed states.
 */
data class BackupUiState(
    val localBackupEnabled: Boolean = false,
    val localBackupPassword: String = "",
    val cloudBackupEnabled: Boolean = false,
    val isCloudLoggedIn: Boolean = false,
    val lastBackupTime: Long = 0L,
    val backupSizeMb: Double = 0.0,
    val fileCount: Int = 0,
    val backups: List<BackupInfo> = emptyList(),
    val message: String? = null,
    val showPasswordDialog: Boolean = false,
    val showResetPasswordConfirmDialog: Boolean = false
)
