/*
 * Wraps one private SharedPreferences file as typed properties. Each getter reads the file on
 * every access and falls back to a fixed default. Each setter writes a single key through edit,
 * which applies the change in the background rather than committing synchronously.
 */
package com.tormerix.sja.data.local

import android.content.Context
import androidx.core.content.edit

/**
 * 应用设置（SharedPreferences）：本地/云备份、当前登录用户与 SMTP 邮件服务器配置。
 */
class SettingsStore(context: Context) {
    /**
     * Using applicationContext means the store holds no reference to the Activity that created it.
     */
    private val prefs = context.applicationContext.getSharedPreferences("timememo_settings", Context.MODE_PRIVATE)

    var localBackupEnabled: Boolean
        get() = prefs.getBoolean("local_backup_enabled", false)
        set(value) = prefs.edit { putBoolean("local_backup_enabled", value) }

    var localBackupPassword: String
        get() = prefs.getString("local_backup_password", "") ?: ""
        set(value) = prefs.edit { putString("local_backup_password", value) }

    var cloudBackupEnabled: Boolean
        get() = prefs.getBoolean("cloud_backup_enabled", false)
        set(value) = prefs.edit { putBoolean("cloud_backup_enabled", value) }

    var lastBackupTime: Long
        get() = prefs.getLong("last_backup_time", 0L)
        set(value) = prefs.edit { putLong("last_backup_time", value) }

    /**
     * Unlike the other switches, auto backup defaults to on.
     */
    var autoBackup: Boolean
        get() = prefs.getBoolean("auto_backup", true)
        set(value) = prefs.edit { putBoolean("auto_backup", value) }

    /**
     * Returns -1 while no user id has been written.
     */
    var currentUserId: Long
        get() = prefs.getLong("current_user_id", -1L)
        set(value) = prefs.edit { putLong("current_user_id", value) }

    var smtpHost: String
        get() = prefs.getString("smtp_host", "") ?: ""
        set(value) = prefs.edit { putString("smtp_host", value) }

    /**
     * Defaults to 465, the port that EmailSender treats as implicit SSL.
     */
    var smtpPort: Int
        get() = prefs.getInt("smtp_port", 465)
        set(value) = prefs.edit { putInt("smtp_port", value) }

    var smtpUsername: String
        get() = prefs.getString("smtp_username", "") ?: ""
        set(value) = prefs.edit { putString("smtp_username", value) }

    var smtpPassword: String
        get() = prefs.getString("smtp_password", "") ?: ""
        set(value) = prefs.edit { putString("smtp_password", value) }

    var smtpFrom: String
        get() = prefs.getString("smtp_from", "") ?: ""
        set(value) = prefs.edit { putString("smtp_from", value) }
}
