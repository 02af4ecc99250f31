/*
 * Keeps the backup screen's state in one StateFlow, seeded from SettingsStore and then filled in
 * by BackupManager work that runs on Dispatchers.IO. Each action writes its result into that state
 * through update and sets a text message that stays until clearMessage. Backing up and restoring
 * use the password held in the UI state, not the one in settings. Setting a password first deletes
 * every existing backup, resets the last backup time to 0, enables backups and then starts a fresh
 * backup.
 */
package com.tormerix.sja.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormerix.sja.data.backup.BackupInfo
import com.tormerix.sja.data.backup.BackupManager
import com.tormerix.sja.data.local.SettingsStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 本地加密备份 ViewModel
 */
class BackupViewModel(application: Application) : AndroidViewModel(application) {

    private val backupManager = BackupManager(application)
    private val settings = SettingsStore(application)

    /**
     * Only the settings-backed fields are known here; the backup list, size and file count stay at
     * their defaults until loadBackups finishes.
     */
    private val _uiState = MutableStateFlow(
        BackupUiState(
            localBackupEnabled = settings.localBackupEnabled,
            localBackupPassword = settings.localBackupPassword,
            cloudBackupEnabled = settings.cloudBackupEnabled,
            lastBackupTime = settings.lastBackupTime
        )
    )
    val uiState: StateFlow<BackupUiState> = _uiState.asStateFlow()

    init {
        // loadBackups starts its own IO coroutine and returns at once, so maybeAutoBackup runs
        // without waiting for the list to load.
        viewModelScope.launch {
            loadBackups()
            // 自动备份（如果已开启、设置了密码且距离上次备份超过1天）
            maybeAutoBackup()
        }
    }

    /**
     * 加载备份列表
     */
    fun loadBackups() {
        viewModelScope.launch(Dispatchers.IO) {
            val backups = backupManager.listBackups()
            // Converts bytes to megabytes, for example 3,145,728 bytes gives 3.0.
            val totalSize = backupManager.getTotalSizeBytes() / (1024.0 * 1024.0) // MB
            _uiState.update {
                // update can run this lambda more than once if the state changes concurrently, so
                // getFileCount may be called again.
                it.copy(
                    backups = backups,
                    backupSizeMb = totalSize,
                    fileCount = backupManager.getFileCount(),
                    lastBackupTime = settings.lastBackupTime
                )
            }
        }
    }

    /**
     * 自动备份：距离上次备份超过1天则立即备份
     */
    private fun maybeAutoBackup() {
        val state = _uiState.value
        if (!state.localBackupEnabled || state.localBackupPassword.isBlank()) return
        val lastBackup = settings.lastBackupTime
        val oneDayMs = TimeUnit.DAYS.toMillis(1)
        // oneDayMs is 86,400,000. After a password reset or when no backup has been made yet,
        // lastBackupTime is 0, so the difference is far larger and a backup starts.
        if (System.currentTimeMillis() - lastBackup > oneDayMs) {
            backupNow()
        }
    }

    /**
     * 开关本地备份
     */
    fun setLocalBackupEnabled(enabled: Boolean) {
        // The stored flag is left unchanged here and only the dialog opens. setLocalBackupPassword
        // turns the flag on once a valid password is given.
        if (enabled && settings.localBackupPassword.isBlank()) {
            // 首次开启，需要设置密码
            _uiState.update { it.copy(showPasswordDialog = true) }
            return
        }
        settings.localBackupEnabled = enabled
        _uiState.update { it.copy(localBackupEnabled = enabled) }
        // Switching backups on can trigger a catch-up backup right away. Switching them off never
        // does.
        if (enabled) maybeAutoBackup()
    }

    /**
     * 设置备份密码
     */
    fun setLocalBackupPassword(password: String) {
        // Only the length is checked, for example "abcde" (5 characters) is rejected and nothing
        // is stored or cleared.
        if (password.length < 6) {
            _uiState.update { it.copy(message = "密码长度不能少于6位") }
            return
        }
        // The old backups are removed before the new password is saved. Restore always uses the
        // current password, so only backups made with it remain.
        viewModelScope.launch(Dispatchers.IO) {
            // 修改密码时，清空所有旧备份
            backupManager.clearAllBackups()
            // 清空刷新时间
            settings.lastBackupTime = 0L
            settings.localBackupPassword = password
            settings.localBackupEnabled = true
            
            // This must come before the backupNow call below, because backupNow reads the password
            // from _uiState rather than from settings.
            _uiState.update {
                it.copy(
                    localBackupEnabled = true,
                    localBackupPassword = password,
                    showPasswordDialog = false,
                    backups = emptyList(),
                    backupSizeMb = 0.0,
                    fileCount = 0,
                    lastBackupTime = 0L
                )
            }
            
            // 清空成功后，自动触发立即备份一份
            backupNow()
        }
    }

    /**
     * 关闭密码设置弹窗
     */
    fun dismissPasswordDialog() {
        _uiState.update { it.copy(showPasswordDialog = false) }
    }

    /**
     * 已有密码时显示重置密码确认弹窗，否则显示密码设置弹窗
     */
    fun showPasswordDialog() {
        // With a password already set, the user must confirm first. confirmResetPassword then
        // opens the input dialog, and saving a new password there deletes all backups.
        val currentPassword = _uiState.value.localBackupPassword
        if (currentPassword.isNotBlank()) {
            _uiState.update { it.copy(showResetPasswordConfirmDialog = true) }
        } else {
            _uiState.update { it.copy(showPasswordDialog = true) }
        }
    }

    /**
     * 关闭重置密码确认弹窗
     */
    fun dismissResetPasswordConfirmDialog() {
        _uiState.update { it.copy(showResetPasswordConfirmDialog = false) }
    }

    /**
     * 确认重置密码并打开输入框
     */
    fun confirmResetPassword() {
        _uiState.update { it.copy(showResetPasswordConfirmDialog = false, showPasswordDialog = true) }
    }

    /**
     * 立即备份
     */
    fun backupNow() {
        // A blank password stops the backup and opens the password dialog instead.
        val password = _uiState.value.localBackupPassword
        if (password.isBlank()) {
            _uiState.update { it.copy(message = "请先设置备份密码", showPasswordDialog = true) }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // A null result means the backup failed. Settings and the list are only changed on
            // success.
            val backup = backupManager.backupNow(password)
            if (backup != null) {
                settings.lastBackupTime = backup.createdAt
                // This refresh runs in its own coroutine, alongside the message update below.
                loadBackups()
                _uiState.update {
                    it.copy(
                        lastBackupTime = backup.createdAt,
                        message = "备份完成: ${backup.name}"
                    )
                }
            } else {
                _uiState.update { it.copy(message = "备份失败") }
            }
        }
    }

    /**
     * 删除备份
     */
    fun deleteBackup(backupInfo: BackupInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            backupManager.deleteBackup(backupInfo)
            // The list, total size and file count are reloaded after the delete.
            loadBackups()
        }
    }

    /**
     * 恢复备份到数据库
     */
    fun restoreBackup(backupInfo: BackupInfo) {
        val password = _uiState.value.localBackupPassword
        if (password.isBlank()) {
            _uiState.update { it.copy(message = "请先设置备份密码", showPasswordDialog = true) }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // A false result covers any failure, but the message below points the user to the
            // password.
            val success = backupManager.restoreToDatabase(backupInfo, password)
            if (success) {
                loadBackups()
                _uiState.update { it.copy(message = "恢复成功，请重启应用以刷新所有数据") }
            } else {
                _uiState.update { it.copy(message = "恢复失败，请检查备份密码是否正确") }
            }
        }
    }

    /**
     * 导出备份文件
     */
    fun exportBackup(backupInfo: BackupInfo, outputUri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only a success or failure message is produced. The backup list is not reloaded.
            val success = backupManager.exportBackup(backupInfo, outputUri)
            _uiState.update {
                it.copy(message = if (success) "导出成功" else "导出失败")
            }
        }
    }

    /**
     * 清空消息
     */
    fun clearMessage() {
        // Messages persist until this is called, so the UI should clear a message once it has
        // shown it.
        _uiState.update { it.copy(message = null) }
    }
}
