/*
 * Backs the profile screen: it keeps one ProfileUiState flow that login, registration, password
 * reset, SMTP settings and local backups all update through copy, and each result is reported to
 * the UI through the message field. The user session and the backup settings are stored in
 * SettingsStore, and the UI state is rebuilt from there. Both registration and password reset
 * follow the same order: send a code, verify it, then act. The act step is refused unless the
 * verified flag and the stored email match the input.
 */
package com.tormerix.sja.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormerix.sja.data.backup.BackupInfo
import com.tormerix.sja.data.backup.BackupManager
import com.tormerix.sja.data.email.EmailSender
import com.tormerix.sja.data.email.SmtpConfig
import com.tormerix.sja.data.local.SettingsStore
import com.tormerix.sja.data.model.User
import com.tormerix.sja.data.repository.UserRepository
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val userRepo = UserRepository(application)
    private val backupManager = BackupManager(application)
    private val settings = SettingsStore(application)

    /**
     * Seeded from the stored settings so the auto-backup switch and the last backup time show
     * correctly before any coroutine runs.
     */
    private val _uiState = MutableStateFlow(
        ProfileUiState(
            autoBackup = settings.autoBackup,
            lastBackupTime = settings.lastBackupTime
        )
    )
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        // refreshUser suspends until the user is loaded. loadBackups starts its own coroutine, so
        // maybeAutoBackup does not wait for the backup list.
        viewModelScope.launch {
            refreshUser()
            loadBackups()
            maybeAutoBackup()
        }
    }

    private suspend fun refreshUser() {
        withContext(Dispatchers.IO) {
            val userId = settings.currentUserId
            // Ids of zero or less mean no session. Logout stores -1, so this yields null, and
            // showLogin becomes true.
            val user = if (userId > 0) userRepo.getUserById(userId) else null
            _uiState.update { state ->
                state.copy(
                    isLoggedIn = user != null,
                    account = user?.account ?: "",
                    nickname = user?.nickname ?: "",
                    showLogin = user == null
                )
            }
        }
    }

    private fun loadBackups() {
        viewModelScope.launch(Dispatchers.IO) {
            val backups = backupManager.listBackups()
            val totalSize = backupManager.getTotalSizeBytes()
            // The byte count is converted to megabytes as a double, for example 3,145,728 bytes
            // gives 3.0.
            val totalMb = totalSize / (1024.0 * 1024.0)
            _uiState.update { state ->
                state.copy(
                    backups = backups,
                    backupSizeMb = totalMb,
                    fileCount = backupManager.getFileCount()
                )
            }
        }
    }

    private fun maybeAutoBackup() {
        // Reads autoBackup from the state, which holds the stored setting from construction or the
        // value setAutoBackup just wrote.
        val state = _uiState.value
        if (!state.autoBackup) return
        val now = System.currentTimeMillis()
        val lastBackup = settings.lastBackupTime
        val oneDayMs = TimeUnit.DAYS.toMillis(1)
        // Backs up only when more than 86,400,000 ms have passed since the last backup. If
        // lastBackupTime is 0, any current time passes this check.
        if (now - lastBackup > oneDayMs) {
            backupNow()
        }
    }

    fun login(account: String, password: String) {
        // These checks run on the caller's thread and return early with a message, so no coroutine
        // starts for bad input.
        if (!userRepo.isValidEmail(account)) {
            _uiState.update { it.copy(message = "请输入正确的邮箱地址") }
            return
        }
        if (password.isBlank()) {
            _uiState.update { it.copy(message = "请输入密码") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val user = userRepo.login(account, password)
            if (user != null) {
                // The session id is stored before refreshUser, because refreshUser reads it back
                // from settings.
                settings.currentUserId = user.id
                refreshUser()
                _uiState.update { it.copy(message = "登录成功") }
            } else {
                _uiState.update { it.copy(message = "邮箱或密码错误") }
            }
        }
    }

    fun register(account: String, password: String) {
        if (!userRepo.isValidEmail(account)) {
            _uiState.update { it.copy(message = "请输入正确的邮箱地址") }
            return
        }
        if (password.length < 6) {
            _uiState.update { it.copy(message = "密码长度不能少于6位") }
            return
        }
        // Verification is tied to one email. If the user changes the address after verifying, the
        // register call is refused until a new code is verified.
        if (!_uiState.value.registerVerified || _uiState.value.registerEmail != account) {
            _uiState.update { it.copy(message = "请先通过邮箱验证码验证") }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The account string is passed twice. A false result is reported as an already
            // registered email.
            val success = userRepo.register(account, password, account)
            if (success) {
                val user = userRepo.login(account, password)
                if (user != null) {
                    // If the follow-up login returns null, no id is stored, and refreshUser then
                    // shows the logged-out state.
                    settings.currentUserId = user.id
                }
                refreshUser()
                // Clearing the register fields means the next registration needs a fresh code.
                _uiState.update { it.copy(
                    message = "注册并登录成功",
                    registerEmail = "",
                    registerCode = "",
                    registerVerified = false
                ) }
            } else {
                _uiState.update { it.copy(message = "该邮箱已注册") }
            }
        }
    }

    // 注册验证码相关
    fun sendRegisterCode(email: String) {
        if (!userRepo.isValidEmail(email)) {
            _uiState.update { it.copy(message = "请输入正确的邮箱地址") }
            return
        }
        val config = getSmtpConfig()
        if (!config.isValid()) {
            _uiState.update { it.copy(message = "请先配置邮件服务器（SMTP）") }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The range holds only six-digit values, so the code is always six characters long.
            val code = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
            val sender = EmailSender()
            val result = sender.sendVerificationCode(config, email, code)
            // State changes only when sending succeeds, so a failed send keeps any earlier code
            // and email.
            result.fold(
                onSuccess = {
                    _uiState.update { it.copy(
                        message = "验证码已发送，请查收邮件",
                        registerEmail = email,
                        registerCode = code,
                        registerVerified = false
                    ) }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(message = "发送失败：${e.message}") }
                }
            )
        }
    }

    fun verifyRegisterCode(email: String, code: String) {
        val state = _uiState.value
        // The blank check stops an empty input from matching a registerCode that has been cleared
        // to an empty string.
        if (state.registerEmail == email && state.registerCode == code && code.isNotBlank()) {
            _uiState.update { it.copy(
                message = "验证通过，可继续注册",
                registerVerified = true
            ) }
        } else {
            _uiState.update { it.copy(message = "验证码错误") }
        }
    }

    // SMTP 自定义配置
    fun getSmtpConfig(): SmtpConfig = SmtpConfig(
        host = settings.smtpHost,
        port = settings.smtpPort,
        username = settings.smtpUsername,
        password = settings.smtpPassword,
        from = settings.smtpFrom
    )

    /**
     * Each field is written to settings separately. getSmtpConfig reads them back on its next
     * call.
     */
    fun saveSmtpConfig(config: SmtpConfig) {
        settings.smtpHost = config.host
        settings.smtpPort = config.port
        settings.smtpUsername = config.username
        settings.smtpPassword = config.password
        settings.smtpFrom = config.from
    }

    fun setAuthDestination(destination: AuthDestination) {
        // Switching screens drops any pending reset code and verification, so a reset cannot carry
        // over to another screen.
        _uiState.update { it.copy(authDestination = destination, resetEmail = "", resetCode = "", resetVerified = false) }
    }

    // 忘记密码相关
    fun sendResetCode(email: String) {
        if (!userRepo.isValidEmail(email)) {
            _uiState.update { it.copy(message = "请输入正确的邮箱地址") }
            return
        }
        val config = getSmtpConfig()
        if (!config.isValid()) {
            _uiState.update { it.copy(message = "请先配置邮件服务器（SMTP）") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The account lookup happens before a code is generated, so no mail is sent to an
            // unregistered email.
            val user = userRepo.getUserByAccount(email)
            if (user == null) {
                _uiState.update { it.copy(message = "该邮箱未注册") }
                return@launch
            }
            val code = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
            EmailSender().sendVerificationCode(config, email, code).fold(
                onSuccess = {
                    _uiState.update { it.copy(
                        resetEmail = email,
                        resetCode = code,
                        message = "验证码已发送，请查收邮件",
                        resetVerified = false
                    ) }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(message = "发送失败：${e.message}") }
                }
            )
        }
    }

    fun verifyResetCode(email: String, code: String) {
        val state = _uiState.value
        if (state.resetEmail == email && state.resetCode == code && code.isNotBlank()) {
            _uiState.update { it.copy(message = "验证通过，请设置新密码", resetVerified = true) }
        } else {
            _uiState.update { it.copy(message = "验证码错误") }
        }
    }

    fun resetPassword(email: String, newPassword: String) {
        // Like register, the reset is allowed only for the email that was verified.
        if (!_uiState.value.resetVerified || _uiState.value.resetEmail != email) {
            _uiState.update { it.copy(message = "请先通过邮箱验证") }
            return
        }
        if (newPassword.length < 6) {
            _uiState.update { it.copy(message = "密码长度不能少于6位") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val success = userRepo.updatePassword(email, newPassword)
            if (success) {
                // On success the screen returns to LOGIN, and the reset fields are cleared so the
                // code cannot be reused.
                _uiState.update { it.copy(
                    message = "密码重置成功，请登录",
                    authDestination = AuthDestination.LOGIN,
                    resetEmail = "",
                    resetCode = "",
                    resetVerified = false
                ) }
            } else {
                _uiState.update { it.copy(message = "密码重置失败") }
            }
        }
    }

    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            settings.currentUserId = -1L
            refreshUser()
        }
    }

    fun setAutoBackup(enabled: Boolean) {
        // The setting is saved before maybeAutoBackup runs, because maybeAutoBackup reads
        // lastBackupTime from settings.
        settings.autoBackup = enabled
        _uiState.update { it.copy(autoBackup = enabled) }
        if (enabled) {
            maybeAutoBackup()
        }
    }

    fun backupNow() {
        viewModelScope.launch(Dispatchers.IO) {
            val password = settings.localBackupPassword.ifBlank { "timememo_default" }
            val result = backupManager.backupNow(password)
            // A null result ends the call without a message or a state change.
            if (result != null) {
                settings.lastBackupTime = result.createdAt
                // This launches a separate refresh of the list and size, so the message update
                // below does not wait for it.
                loadBackups()
                _uiState.update { it.copy(
                    lastBackupTime = result.createdAt,
                    message = "备份完成: ${result.name}"
                ) }
            }
        }
    }

    fun deleteBackup(backupInfo: BackupInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            backupManager.deleteBackup(backupInfo)
            // The list is reloaded after the delete finishes, because both steps run in order in
            // one coroutine.
            loadBackups()
        }
    }

    fun setShowLogin(show: Boolean) {
        _uiState.update { it.copy(showLogin = show) }
    }

    /**
     * Calls the repository directly on the caller's thread, without a coroutine.
     */
    fun getUserByAccount(account: String): User? {
        return userRepo.getUserByAccount(account)
    }

    fun clearMessage() {
        // Setting message to null after it is shown keeps the same text from being shown again.
        _uiState.update { it.copy(message = null) }
    }
}
