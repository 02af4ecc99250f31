/*
 * Robolectric tests of the home tab: the timer and its ten-minute warning, editing and
 * swipe-deleting today's records, quick add, and the message list. Data goes in through helpers
 * and repositories, and reopenHome switches tabs so the screen reloads it. Results are checked
 * both on screen and through RecordRepository and MessageRepository. Saves and reloads are
 * asynchronous, so every step waits with waitUntil. The main clock is advanced so that snackbars
 * covering rows or buttons time out.
 */
package com.tormerix.sja

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.tormerix.sja.data.db.getDayStart
import com.tormerix.sja.data.repository.MessageRepository
import com.tormerix.sja.data.repository.RecordRepository
import com.tormerix.sja.ui.viewmodel.HomeViewModel
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0) val fresh = FreshDbRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = app().getString(id)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * A range from 0 to Long.MAX_VALUE covers every start time, so this returns all stored
     * records.
     */
    private fun records() = RecordRepository(app()).getBetween(0, Long.MAX_VALUE)

    /** Leaves the Home tab and comes back: the screen reloads what was inserted meanwhile. */
    private fun reopenHome() {
        rule.onNodeWithText(s(R.string.nav_projects)).performClick()
        rule.onNodeWithText(s(R.string.nav_home)).performClick()
        rule.waitForIdle()
    }

    @Test
    fun stopUnderTenMinutesWarnsThenConfirmSaves() {
        val projectId = addProject("Alpha")
        reopenHome()
        // Waiting for the project name makes sure the reloaded screen has the project before the
        // timer is started.
        rule.waitUntil(5_000) { shown("Alpha") }
        rule.onNodeWithContentDescription(s(R.string.home_start)).performScrollTo().performClick()
        // Stopping straight away is under ten minutes, so only the warning appears and the timer
        // keeps running.
        rule.onNodeWithContentDescription(s(R.string.home_stop)).performScrollTo().performClick()
        rule.waitUntil(5_000) { shown(s(R.string.home_10min_warning)) }
        // Taken from the activity's ViewModelProvider, so the timer state can be read without
        // going through the UI.
        val vm = ViewModelProvider(rule.activity)[HomeViewModel::class.java]
        assertTrue(vm.uiState.value.isRunning)
        rule.mainClock.advanceTimeBy(5_000) // the snackbar times out; it covers the stop button
        rule.waitUntil(5_000) { !shown(s(R.string.home_10min_warning)) }
        // Ten minutes of ticks on the main looper, where the timer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        // Eleven minutes of idling leaves a margin over the 600 seconds that must pass.
        rule.waitUntil(5_000) { vm.uiState.value.elapsedSeconds >= 600 }
        rule.onNodeWithContentDescription(s(R.string.home_stop)).performScrollTo().performClick()
        // Past ten minutes, stop asks for confirmation, and confirming saves exactly one record
        // for the project.
        rule.onNodeWithText(s(R.string.home_confirm_save_btn)).performClick()
        rule.waitUntil(5_000) { records().size == 1 }
        assertEquals(projectId, records()[0].projectId)
        assertTrue(records()[0].durationSeconds >= 600)
    }

    @Test
    fun editThenSwipeDeleteTodayRecord() {
        // Starting one minute after local midnight places the record in today's list.
        addRecord(addProject("Alpha"), getDayStart(Calendar.getInstance()) + 60_000, 3600, "old note")
        reopenHome()
        rule.waitUntil(5_000) { shown("old note") }
        rule.onNodeWithText("old note").performScrollTo().performClick()
        // Replacing the hours with 2 must store 7200 seconds.
        rule.onNodeWithText(s(R.string.edit_record_hours)).performTextReplacement("2")
        rule.onNodeWithText(s(R.string.edit_record_note)).performTextReplacement("new note")
        rule.onNodeWithText(s(R.string.edit_record_confirm)).performClick()
        // The database and the dialog are checked separately, since the record can be saved before
        // the dialog closes.
        rule.waitUntil(5_000) { records().single().let { it.durationSeconds == 7200L && it.note == "new note" } }
        rule.waitUntil(5_000) { !shown(s(R.string.edit_record_title)) && shown("new note") }
        rule.mainClock.advanceTimeBy(5_000) // the snackbar times out; it covers the row
        // A left swipe asks for confirmation and does not delete by itself.
        rule.onNodeWithText("new note").performScrollTo().performTouchInput { swipeLeft() }
        rule.waitUntil(5_000) { shown(s(R.string.home_delete_record_msg)) }
        rule.onNodeWithText(s(R.string.home_delete)).performClick()
        rule.waitUntil(5_000) { records().isEmpty() && shown(s(R.string.home_no_records)) }
    }

    @Test
    fun editingOnlyTheNoteKeepsTheDuration() {
        val start = getDayStart(Calendar.getInstance()) + 60_000
        addRecord(addProject("Alpha"), start, 1234, "old note")
        reopenHome()
        rule.waitUntil(5_000) { shown("old note") }
        rule.onNodeWithText("old note").performScrollTo().performClick()
        rule.onNodeWithText(s(R.string.edit_record_note)).performTextReplacement("new note")
        rule.onNodeWithText(s(R.string.edit_record_confirm)).performClick()
        rule.waitUntil(5_000) { records().single().note == "new note" }
        // With only the note changed, the duration stays 1234 s, and endTime stays the start plus
        // 1,234,000 ms.
        assertEquals(1234L to start + 1_234_000, records().single().let { it.durationSeconds to it.endTime })
    }

    @Test
    fun swipeAfterADeleteTakesTheSwipedRecord() {
        val projectId = addProject("Alpha")
        val day = getDayStart(Calendar.getInstance())
        addRecord(projectId, day + 60_000, 3600, "older")
        // The newer record starts one minute after the older one.
        addRecord(projectId, day + 120_000, 3600, "newer")
        reopenHome()
        // Deletes newer, then older. Each pair gives the note to swipe and the number of records
        // that must remain, so a wrong target after the first delete would fail the count or leave
        // the note shown.
        for ((note, left) in listOf("newer" to 1, "older" to 0)) {
            rule.waitUntil(5_000) { shown(note) }
            rule.mainClock.advanceTimeBy(5_000) // the snackbar times out; it covers the row
            rule.onNodeWithText(note).performScrollTo().performTouchInput { swipeLeft() }
            rule.waitUntil(5_000) { shown(s(R.string.home_delete_record_msg)) }
            rule.onNodeWithText(s(R.string.home_delete)).performClick()
            rule.waitUntil(5_000) { records().size == left && !shown(note) }
        }
    }

    @Test
    fun quickAddRefusesBadHoursAndStoresSeconds() {
        addProject("Alpha")
        reopenHome()
        rule.waitUntil(5_000) { shown("Alpha") }
        rule.onNodeWithText(s(R.string.home_quick_add)).performClick()
        val hours = rule.onNodeWithText(s(R.string.quick_add_hours))
        val save = rule.onNodeWithText(s(R.string.quick_add_save))
        // Zero hours is refused as invalid and 25 hours as over the limit, and neither attempt
        // saves a record.
        hours.performTextInput("0")
        save.performClick()
        rule.onNodeWithText(s(R.string.quick_add_invalid_hours)).assertIsDisplayed()
        hours.performTextReplacement("25")
        save.performClick()
        rule.onNodeWithText(s(R.string.quick_add_hours_exceed)).assertIsDisplayed()
        assertTrue(records().isEmpty())
        // 1.5 hours becomes 1.5 × 3600 = 5400 seconds, and the row then shows 01:30:00.
        hours.performTextReplacement("1.5")
        save.performClick()
        rule.waitUntil(5_000) { records().map { it.durationSeconds } == listOf(5400L) }
        rule.waitUntil(5_000) { !shown(s(R.string.quick_add_title)) && shown("01:30:00") }
    }

    @Test
    fun unreadCountMarkReadAndDelete() {
        val welcome = MessageRepository(app()).getAll().single().title // a new database holds its welcome message
        reopenHome()
        // The unread count shows 1 for the welcome message.
        rule.waitUntil(5_000) { shown("1") }
        rule.onNodeWithText(s(R.string.home_notifications)).performClick()
        // Opening the message marks it read, so the count disappears.
        rule.onNodeWithText(welcome).performClick()
        rule.waitUntil(5_000) { !shown("1") }
        // Deleting the message removes it from the screen and from the repository.
        rule.onNodeWithContentDescription(s(R.string.home_delete)).performClick()
        rule.waitUntil(5_000) { !shown(welcome) }
        assertTrue(MessageRepository(app()).getAll().isEmpty())
    }
}
