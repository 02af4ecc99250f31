/*
 * Drives the account screen of MainActivity under Robolectric, reaching it through the Backup tab
 * and checking both what the screen shows and what the repositories store. openProfile must run
 * before waitMessage, because it looks up the ProfileViewModel and starts copying every message it
 * posts into the shared messages list, which waitMessage then polls. withMail runs a GreenMail
 * SMTP server for the length of one test, useMail writes that server's address and login into
 * SettingsStore, and codeMailedTo reads the six-digit code out of the mail that arrives.
 */
package com.tormerix.sja

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.tormerix.sja.data.email.SmtpConfig
import com.tormerix.sja.data.local.SettingsStore
import com.tormerix.sja.data.repository.UserRepository
import com.tormerix.sja.ui.viewmodel.ProfileViewModel
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeUtility
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account screen, opened from the Backup screen's login entry. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before MainActivity launches and its
     * teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val fresh = FreshDbRule()
    /**
     * Launches MainActivity for each test; rule.activity is what s() and the view model lookup
     * read from.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Formats a string resource through the running activity, so expected texts match what the
     * screen renders.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /** Every message the view model posts (the snackbar shows each one only briefly). */
    private val messages = CopyOnWriteArrayList<String>()

    /**
     * Set only by openProfile; any test that reads it before calling openProfile throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: ProfileViewModel

    /**
     * Opens the Backup tab, then presses its login entry; waitForIdle lets the profile screen
     * compose before the view model lookup.
     */
    private fun openProfile() {
        rule.onNodeWithText(s(R.string.nav_backup)).performClick()
        rule.onNodeWithText(s(R.string.backup_cloud_login)).press()
        rule.waitForIdle()
        // Returns the ProfileViewModel held in the activity's ViewModelStore, creating one there
        // if none exists yet.
        vm = ViewModelProvider(rule.activity)[ProfileViewModel::class.java]
        // Unconfined starts the collector on the calling thread, so the current message is
        // recorded before launch returns; viewModelScope cancels the collection when the view
        // model is cleared.
        vm.viewModelScope.launch(Dispatchers.Unconfined) {
            vm.uiState.collect { state -> state.message?.let { messages += it } }
        }
    }

    /**
     * Prefix matching lets a test ignore any detail appended to a message; waitUntil throws after
     * 10 s if no such message arrives.
     */
    private fun waitMessage(prefix: String): String {
        rule.waitUntil(10_000) { messages.any { it.startsWith(prefix) } }
        return messages.first { it.startsWith(prefix) }
    }

    /** A snackbar may lie over the button: press it through its click action. */
    private fun SemanticsNodeInteraction.press() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds the node by its resource text and clicks it through press, so an overlapping snackbar
     * cannot swallow the tap.
     */
    private fun tap(id: Int) = rule.onNodeWithText(s(id)).press()

    /**
     * performTextInput appends to the field, so a caller that needs to replace existing text
     * clears it first (see the password and port fields).
     */
    private fun type(labelId: Int, text: String) =
        rule.onNodeWithText(s(labelId)).performScrollTo().performTextInput(text)

    /**
     * onAllNodesWithText returns zero matches without failing, so this can poll until the text
     * appears.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** A local SMTP server for the verification mails; useMail points the app at it. */
    private fun withMail(block: (GreenMail) -> Unit) {
        // Port 0 with dynamicPort lets GreenMail bind any free port; useMail reads the chosen port
        // from mail.smtp.port.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
        // This is the login the app must present; useMail writes the same username and password.
        mail.setUser("noreply@example.com", "mailer", "mailpw")
        mail.start()
        // stop runs in finally, so the port is released even when an assertion inside the block
        // fails.
        try { block(mail) } finally { mail.stop() }
    }

    /**
     * Applies the SMTP settings through a fresh SettingsStore on the application context; a send
     * attempted before this call expects the configure-SMTP message.
     */
    private fun useMail(mail: GreenMail) = SettingsStore(app()).apply {
        smtpHost = "127.0.0.1"; smtpPort = mail.smtp.port
        smtpUsername = "mailer"; smtpPassword = "mailpw"; smtpFrom = "noreply@example.com"
    }

    /** Waits for a mail to [to] and returns the six-digit code in it. */
    private fun codeMailedTo(mail: GreenMail, to: String): String {
        // single() throws if a message has more than one recipient, which fails the test.
        rule.waitUntil(10_000) { mail.receivedMessages.any { it.allRecipients.single().toString() == to } }
        // last takes the newest mail to that address when several codes were sent.
        val received: MimeMessage = mail.receivedMessages.last { it.allRecipients.single().toString() == to }
        // The raw stream is still transfer-encoded; MimeUtility.decode undoes the message's
        // Content-Transfer-Encoding before the bytes are read as UTF-8 and searched.
        val body = String(MimeUtility.decode(received.rawInputStream, received.encoding).readBytes(), Charsets.UTF_8)
        // Takes the first run of six digits in the body; !! fails the test if there is none.
        return Regex("\\d{6}").find(body)!!.value
    }

    /**
     * The account is registered straight through the repository, so only the login and logout flow
     * goes through the UI.
     */
    @Test fun loginRefusesWrongPasswordThenLogsInAndOut() {
        UserRepository(app()).register("ann@example.com", "secret1", "Ann")
        openProfile()
        type(R.string.profile_email, "ann@example.com")
        type(R.string.profile_password, "wrong99")
        tap(R.string.profile_login)
        waitMessage("邮箱或密码错误")
        rule.onNodeWithText(s(R.string.profile_logout)).assertDoesNotExist()

        // Clearing is needed because typing appends; without it the field would hold
        // wrong99secret1.
        rule.onNodeWithText(s(R.string.profile_password)).performTextClearance()
        type(R.string.profile_password, "secret1")
        tap(R.string.profile_login)
        // The logout button appearing is the sign that login succeeded.
        waitText(s(R.string.profile_logout))
        rule.onNodeWithText("Ann").assertExists()
        rule.onNodeWithText("ann@example.com").assertExists()

        tap(R.string.profile_logout)
        waitText(s(R.string.profile_login))
        rule.onNodeWithText(s(R.string.profile_logout)).assertDoesNotExist()
    }

    /**
     * Sends once before useMail to check the configure-SMTP message, then registers with the code
     * read from the delivered mail.
     */
    @Test fun registerWithCodeFromRealMail() = withMail { mail ->
        openProfile()
        tap(R.string.profile_register_now)
        type(R.string.profile_email, "bob@example.com")
        tap(R.string.profile_send_code)
        waitMessage("请先配置邮件服务器（SMTP）")

        useMail(mail)
        tap(R.string.profile_send_code)
        val code = codeMailedTo(mail, "bob@example.com")
        waitMessage("验证码已发送，请查收邮件")

        type(R.string.profile_verification_code, code)
        tap(R.string.profile_verify_code)
        waitText(s(R.string.profile_verified))
        type(R.string.profile_password, "secret1")
        type(R.string.profile_confirm_password, "secret1")
        tap(R.string.profile_register)
        waitText(s(R.string.profile_logout))
        // login returns a non-null user, which shows the account was stored with the chosen
        // password.
        assertNotNull(UserRepository(app()).login("bob@example.com", "secret1"))
    }

    /**
     * Two accounts exist, so the test can check that a code verified for one address cannot reset
     * the other.
     */
    @Test fun resetPasswordWithMailedCodeOfThatAccountOnly() = withMail { mail ->
        val users = UserRepository(app())
        users.register("cat@example.com", "oldpass1")
        users.register("eve@example.com", "evepass1")
        useMail(mail)
        openProfile()
        tap(R.string.profile_forgot_password)
        type(R.string.profile_email, "cat@example.com")
        tap(R.string.profile_send_code)
        val code = codeMailedTo(mail, "cat@example.com")
        waitMessage("验证码已发送，请查收邮件")
        // messages keeps every posted message, so none containing the code means the code was
        // never shown in a snackbar.
        assertTrue(messages.none { code in it }) // the code is not shown on screen

        type(R.string.profile_verification_code, code)
        tap(R.string.profile_verify_code)
        waitText(s(R.string.profile_verified))
        type(R.string.profile_new_password, "newpass1")
        type(R.string.profile_confirm_new_password, "newpass1")
        // Finds the email field by its current text and swaps the address after verification.
        rule.onNodeWithText("cat@example.com").performTextReplacement("eve@example.com")
        tap(R.string.profile_reset_password)
        waitMessage("请先通过邮箱验证")
        // Eve's old password still works, so the refused reset changed nothing.
        assertNotNull(users.login("eve@example.com", "evepass1"))

        rule.onNodeWithText("eve@example.com").performTextReplacement("cat@example.com")
        tap(R.string.profile_reset_password)
        // The login button appearing shows the screen went back to login after the reset.
        waitText(s(R.string.profile_login))
        assertNotNull(users.login("cat@example.com", "newpass1"))
        assertNull(users.login("cat@example.com", "oldpass1"))
    }

    /**
     * A new ProfileViewModel reads the saved values, so the check covers storage and not the
     * screen's in-memory state.
     */
    @Test fun smtpSettingsAreSavedAndReadBack() {
        openProfile()
        tap(R.string.profile_smtp_settings)
        type(R.string.profile_smtp_host, "smtp.example.com")
        // The port field is cleared before typing because typing appends.
        rule.onNodeWithText(s(R.string.profile_smtp_port)).performTextClearance()
        type(R.string.profile_smtp_port, "587")
        type(R.string.profile_smtp_username, "user")
        type(R.string.profile_smtp_password, "pw")
        type(R.string.profile_smtp_from, "me@example.com")
        rule.onNodeWithText(s(R.string.profile_save)).performClick()
        rule.waitForIdle()
        assertEquals(
            SmtpConfig("smtp.example.com", 587, "user", "pw", "me@example.com"),
            ProfileViewModel(app()).getSmtpConfig()
        )
    }

    /**
     * autoBackup is turned off so that the only backup file is the one the button creates, and the
     * count goes 0, 1, 0.
     */
    @Test fun backupNowAddsFileAndDeleteRemovesIt() {
        addProject("Alpha")
        SettingsStore(app()).autoBackup = false
        openProfile()
        waitText(s(R.string.profile_no_backup_files))
        tap(R.string.profile_backup_now)
        waitText(s(R.string.profile_files_count, 1))
        rule.onNodeWithContentDescription(s(R.string.profile_delete_backup)).press()
        waitText(s(R.string.profile_no_backup_files))
        waitText(s(R.string.profile_files_count, 0))
    }

    /**
     * The SMTP client opens a socket, which Android allows only when the manifest grants INTERNET.
     */
    @Test fun mailMayLeaveTheDevice() {
        assertEquals(PackageManager.PERMISSION_GRANTED, app().packageManager.checkPermission(Manifest.permission.INTERNET, app().packageName))
    }

    /**
     * Mismatched confirmations must be rejected on both forms before anything reaches the view
     * model or the database.
     */
    @Test fun registerAndResetNeedMatchingConfirmation() = withMail { mail ->
        UserRepository(app()).register("cat@example.com", "oldpass1")
        useMail(mail)
        openProfile()
        tap(R.string.profile_register_now)
        type(R.string.profile_email, "dan@example.com")
        type(R.string.profile_password, "Lion2025x")
        type(R.string.profile_confirm_password, "Lion2025y")
        tap(R.string.profile_register)
        waitText(s(R.string.backup_password_mismatch))
        assertTrue("请先通过邮箱验证码验证" !in messages) // the view model's register was not called

        tap(R.string.profile_go_login)
        tap(R.string.profile_forgot_password)
        type(R.string.profile_email, "cat@example.com")
        tap(R.string.profile_send_code)
        type(R.string.profile_verification_code, codeMailedTo(mail, "cat@example.com"))
        tap(R.string.profile_verify_code)
        waitText(s(R.string.profile_verified))
        type(R.string.profile_new_password, "NewPass#2")
        type(R.string.profile_confirm_new_password, "NewPass#3")
        tap(R.string.profile_reset_password)
        waitText(s(R.string.backup_password_mismatch))
        // Lets any pending work finish, so the password check below sees its final state.
        rule.waitForIdle()
        assertNotNull(UserRepository(app()).login("cat@example.com", "oldpass1"))
    }
}
