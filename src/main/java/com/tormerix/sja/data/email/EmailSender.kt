/*
 * Sends a single plain-text verification-code mail through JavaMail using an SmtpConfig. The
 * transport is chosen by the port, and every failure is returned inside a Result rather than
 * thrown.
 */
package com.tormerix.sja.data.email

import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * 通过 SMTP 发送邮件：端口 465 使用 SSL，其他端口在服务器支持时升级为 STARTTLS。
 */
class EmailSender {

    /**
     * Any exception from address parsing, authentication or delivery becomes Result.failure
     * instead of reaching the caller.
     */
    fun sendVerificationCode(config: SmtpConfig, to: String, code: String): Result<Unit> = runCatching {
        val props = Properties().apply {
            put("mail.smtp.host", config.host)
            put("mail.smtp.port", config.port.toString())
            put("mail.smtp.auth", "true")
            // Only port 465 gets implicit SSL; 587, 25 or any other value takes the STARTTLS
            // route.
            if (config.port == 465) {
                put("mail.smtp.ssl.enable", "true")
            } else {
                put("mail.smtp.starttls.enable", "true")
            }
        }
        val session = Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication() =
                PasswordAuthentication(config.username, config.password)
        })
        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(config.from))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
            setSubject("邮箱验证码", "UTF-8")
            setText("您的验证码是：$code\n\n请在应用中输入该验证码完成验证。如非本人操作，请忽略此邮件。", "UTF-8")
        }
        // Opens the connection, authenticates and sends on the calling thread, so the call blocks
        // until the server answers or fails.
        Transport.send(message)
    }
}
