/*
 * Holds SMTP settings for EmailSender; isValid checks host, username, sender and a positive port,
 * but not the password.
 */
package com.tormerix.sja.data.email

/**
 * 自定义 SMTP 邮件服务器配置，用于发送邮箱验证码。
 */
data class SmtpConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val from: String,
) {
    fun isValid(): Boolean =
        host.isNotBlank() && port > 0 && username.isNotBlank() && from.isNotBlank()
}
