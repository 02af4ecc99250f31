/*
 * Holds one read-only snapshot of the profile screen: sign-in status, account details, backup
 * settings and totals, an optional message, and the login, reset and registration inputs.
 */
package com.tormerix.sja.ui.viewmodel

import com.tormerix.sja.data.backup.BackupInfo

/**
 * Every field has a default, so ProfileUiState() starts signed out, with auto backup on and no
 * backups listed.
 */
data class ProfileUiState(
    val isLoggedIn: Boolean = false,
    val account: String = "",
    val nickname: String = "",
    val autoBackup: Boolean = true,
    val lastBackupTime: Long = 0L,
    val backupSizeMb: Double = 0.0,
    val fileCount: Int = 0,
    val backups: List<BackupInfo> = emptyList(),
    val message: String? = null,
    val showLogin: Boolean = false,
    val authDestination: AuthDestination = AuthDestination.LOGIN,
    val resetEmail: String = "",
    val resetCode: String = "",
    val resetVerified: Boolean = false,
    val registerEmail: String = "",
    val registerCode: String = "",
    val registerVerified: Boolean = false,
)
