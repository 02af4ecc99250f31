/*
 * Robolectric tests of the backup tab: password setup, manual backup, the backup list, restore,
 * export, delete, the ten-file limit and the account screen. Each test starts MainActivity on a
 * fresh database. When a test needs backup already on, it writes SettingsStore directly. Backups
 * finish asynchronously, so tests wait on BackupManager.listBackups and
 * SettingsStore.lastBackupTime rather than on the screen alone.
 */
package com.tormerix.sja

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.tormerix.sja.data.backup.BackupInfo
import com.tormerix.sja.data.backup.BackupManager
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.local.SettingsStore
import com.tormerix.sja.data.repository.ProjectRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupScreenTest {
    @get:Rule(order = 0) val fresh = FreshDbRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = app().getString(id, *args)
    private fun backups() = BackupManager(app()).listBackups()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * click scrolls the node into view first, for targets further down the scrolling screen; tap
     * is for nodes already visible.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matching on substring lets a number or time inside a longer sentence count as shown.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A minute in the past, so a real backup's lastBackupTime differs from it and backupNow can
     * tell that the backup has finished.
     */
    private val mark = System.currentTimeMillis() - 60_000

    /** Backup already on with a password and a fresh last backup (no auto backup), then the tab. */
    private fun openWithPassword(password: String = "123456") {
        // The settings are written before the tab opens, so the screen reads them on its first
        // composition.
        SettingsStore(app()).apply {
            localBackupPassword = password
            localBackupEnabled = true
            lastBackupTime = mark
        }
        tap(str(R.string.nav_backup))
    }

    /** Taps backup now and waits until the view model has finished it (it then sets lastBackupTime). */
    private fun backupNow(count: Int) {
        click(str(R.string.backup_now))
        // The changed time shows that the view model finished, and the count shows that the file
        // is listed; both are needed.
        rule.waitUntil(5_000) { SettingsStore(app()).lastBackupTime != mark && backups().size == count }
    }

    @Test
    fun passwordDialogRefusesBadPasswordsThenTurnsBackupOn() {
        tap(str(R.string.nav_backup))
        // Turning the switch on with no password set brings up the password fields.
        rule.onNode(isToggleable()).performClick()
        fun submit(password: String, confirm: String) {
            rule.onNodeWithText(str(R.string.backup_password_label)).performTextReplacement(password)
            rule.onNodeWithText(str(R.string.backup_confirm_password_label)).performTextReplacement(confirm)
            rule.onNodeWithText(str(R.string.backup_confirm)).performClick()
        }
        // A five-character password is refused as too short and a mismatched pair is refused. Only
        // the matching six-character pair turns backup on, and that also writes the first backup.
        submit("12345", "12345")
        rule.onNodeWithText(str(R.string.backup_password_too_short)).assertExists()
        submit("123456", "123457")
        rule.onNodeWithText(str(R.string.backup_password_mismatch)).assertExists()
        submit("123456", "123456")
        rule.waitUntil(5_000) { SettingsStore(app()).lastBackupTime > 0 && backups().size == 1 }
        rule.onNode(isToggleable()).assertIsOn()
        assertEquals("123456", SettingsStore(app()).localBackupPassword)
    }

    @Test
    fun backupNowAddsFileToListAndCount() {
        openWithPassword()
        backupNow(1)
        // The shown size is the sum of file sizes in MiB, for example 524288 bytes gives 0.5.
        val size = backups().sumOf { it.sizeBytes } / (1024.0 * 1024.0)
        waitForText(str(R.string.backup_count_display, 1, size))
        // This literal label opens the list of backup files, where the file name must then appear.
        click("恢复备份")
        rule.onNodeWithText(backups().single().name).assertExists()
    }

    @Test
    fun restoreBringsOldRowBackAndForeignPasswordFails() {
        // The project starts with the first name, which the backup made below captures.
        val id = addProject("旧名称")
        // A wrong password decrypts a backup without error about once in 256 (its padding happens to be
        // valid): the current password is taken to be one such for the foreign backup.
        val manager = BackupManager(app())
        // A backup made under a different password becomes the foreign file.
        val foreign = manager.backupNow("另一个密码")!!.file
        // Tries password0, password1 and so on until one restores the foreign file without error
        // into probe.db under cacheDir.
        val password = generateSequence(0) { it + 1 }.map { "password$it" }
            .first { manager.restoreBackup(BackupInfo(foreign, foreign.name, 0, 0), it, File(app().cacheDir, "probe.db")) }
        // Renaming the file and dating it 1,000,000 ms after the epoch makes it older than the
        // backup made below. In the newest-first list it therefore sits at index 1, and the new
        // backup at index 0.
        File(foreign.parentFile, "timememo_backup_foreign.enc").let { foreign.renameTo(it); it.setLastModified(1_000_000L) }
        openWithPassword(password)
        backupNow(2)
        val projects = ProjectRepository(app())
        // Renaming the project after the backup gives the restore something to undo.
        projects.update(projects.getById(id)!!.copy(name = "新名称"))
        click("恢复备份")

        // Restoring the foreign backup must report failure and leave the second name in place.
        rule.onAllNodesWithText(str(R.string.backup_restore))[1].performScrollTo().performClick()
        tap(str(R.string.backup_confirm))
        waitForText(str(R.string.backup_restore_failed))
        assertEquals("新名称", ProjectRepository(app()).getById(id)!!.name)

        // Restoring the backup made with the first name brings that name back.
        rule.onAllNodesWithText(str(R.string.backup_restore))[0].performScrollTo().performClick()
        tap(str(R.string.backup_confirm))
        waitForText(str(R.string.backup_restore_success))
        assertEquals("旧名称", ProjectRepository(app()).getById(id)!!.name)
    }

    @Test
    fun exportWritesSameBytesAndDeleteRemovesFile() {
        openWithPassword()
        backupNow(1)
        val backup = backups().single().file
        click("恢复备份")
        click(str(R.string.backup_export))
        val out = File(app().cacheDir, "exported.enc")
        // Robolectric starts no document picker. The recorded intent is answered with RESULT_OK
        // and a file Uri under cacheDir, as if the user had chosen that file.
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        }
        // The export must be a byte-for-byte copy of the encrypted backup.
        rule.waitUntil(5_000) { out.exists() && out.readBytes().contentEquals(backup.readBytes()) }

        click(str(R.string.backup_delete_backup))
        waitForText(str(R.string.backup_no_files))
        assertTrue(!backup.exists())
    }

    @Test
    fun cloudLoginOpensAccountScreen() {
        tap(str(R.string.nav_backup))
        click(str(R.string.backup_cloud_login))
        // Only checks that the login text appears somewhere after the tap.
        rule.onAllNodesWithText(str(R.string.profile_login)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test
    fun onlyTheTenNewestBackupsAreKept() {
        // Opening the writable database makes sure a database exists before backupNow runs.
        TimeMemoDbHelper.getInstance(app()).writableDatabase
        // The fake files go to the external files directory when one is available, otherwise under
        // filesDir.
        val dir = app().getExternalFilesDir("timememo_backups") ?: File(app().filesDir, "timememo_backups")
        // Eleven fake backups with modified times from 1,000,000 to 11,000,000 ms, where i = 0 is
        // the oldest.
        val old = (0..10).map { i ->
            File(dir, "timememo_backup_20000101_0000%02d.enc".format(i)).apply { writeText("x"); setLastModified(1_000_000L * (i + 1)) }
        }
        val made = BackupManager(app()).backupNow("123456")!!
        // With the new backup there are twelve files; keeping ten drops i = 0 and 1. The
        // newest-first list is then the new backup followed by i = 10 down to 2.
        assertEquals(listOf(made.name) + old.drop(2).reversed().map { it.name }, backups().map { it.name })
    }

    @Test
    fun backupsMadeOnAccountScreenShowAfterItCloses() {
        openWithPassword()
        click(str(R.string.backup_cloud_login))
        // The account screen's own backup button makes a backup while the backup tab stays
        // underneath.
        click(str(R.string.profile_backup_now))
        rule.waitUntil(5_000) { SettingsStore(app()).lastBackupTime != mark && backups().size == 1 }
        rule.onNodeWithContentDescription(str(R.string.profile_close)).performScrollTo().performClick()
        // After the account screen closes, the tab must show the new count and a just-now latest
        // time, so it has to pick up changes made while it was covered.
        waitForText(str(R.string.backup_count_display, 1, backups().single().sizeBytes / (1024.0 * 1024.0)))
        waitForText(str(R.string.backup_latest, str(R.string.fmt_just_now)))
    }
}
