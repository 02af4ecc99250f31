/*
 * Exercises the Projects tab of MainActivity on a real database seeded through addProject and
 * addRecord. The tab is selected by text and Role.Tab, and after each action the helpers poll
 * until a text appears or disappears. The tests then check the screen and, through repositories
 * built fresh on each access, the stored rows. The flows covered are filtering and searching with
 * the summary line, validating new names, editing and swipe-deleting records, editing a project,
 * deleting a project only after its name is typed, and saving a drag-and-drop order.
 */
package com.tormerix.sja

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import com.tormerix.sja.ui.components.formatCurrency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Projects tab through MainActivity on a real database. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest {
    /**
     * The outer rule, so its setup is done before MainActivity starts.
     */
    @get:Rule(order = 0) val fresh = FreshDbRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new repository on each access, so every assertion reads current storage.
     */
    private val projects get() = ProjectRepository(app())
    private val records get() = RecordRepository(app())

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun openProjects() {
        // Matching Role.Tab as well as the text keeps onNode to a single node when the same label
        // appears elsewhere on screen.
        rule.onNode(hasText(s(R.string.nav_projects)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        rule.waitForIdle()
    }

    /** Taps a text; scroll is for nodes inside a scrolling page (not in dialogs). */
    private fun tap(text: String, scroll: Boolean = false) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Clears the field first so the typed text replaces it; pass scroll = false for fields in
     * dialogs, which have no scrolling parent.
     */
    private fun type(label: Int, text: String, scroll: Boolean = true) = rule.onNodeWithText(s(label))
        .apply { if (scroll) performScrollTo(); performTextClearance(); performTextInput(text) }

    /**
     * Polls for up to 5 s; it passes as soon as any node carries the text.
     */
    private fun waitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Passes only once no node carries the text.
     */
    private fun waitGone(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Opens the filter menu from its icon's content description, then picks the option with the
     * given label.
     */
    private fun filter(label: Int) {
        rule.onNodeWithContentDescription(s(R.string.project_filter)).performClick()
        rule.onNodeWithText(s(label)).performClick()
    }

    @Test fun searchAndFilterNarrowTheListAndSummary() {
        // Rate 100 with the 7200 s record below (2 h) gives the 200 shown in every summary that
        // includes Alpha.
        val alpha = addProject("Alpha", hourlyRate = 100.0)
        addRecord(alpha, 1_700_000_000_000, 7200)
        addProject("Beta")
        addProject("Gamma", status = Project.STATUS_PAUSED)
        openProjects()
        // The list opens on the in-progress projects.
        waitText(s(R.string.project_summary, 2, 200.0.formatCurrency()))
        filter(R.string.project_all)
        waitText(s(R.string.project_summary, 3, 200.0.formatCurrency()))
        filter(R.string.status_paused)
        // Only Gamma matches, and it has no records, so its cost is 0.
        waitText(s(R.string.project_summary, 1, 0.0.formatCurrency()))
        rule.onNodeWithText("Gamma").assertExists()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        filter(R.string.project_all)
        // The filter is set back to all first; "alp" still finds "Alpha", so the search ignores
        // case.
        rule.onNodeWithText(s(R.string.project_search_placeholder)).performTextInput("alp")
        waitText(s(R.string.project_summary, 1, 200.0.formatCurrency()))
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("Beta").assertDoesNotExist()
    }

    /**
     * A blank save shows the enter-name prompt and a duplicate name shows the already-exists text;
     * neither closes the form. A valid save stores the manager and rate.
     */
    @Test fun addRefusesBlankAndDuplicateNames() {
        addProject("Alpha")
        openProjects()
        rule.onNodeWithContentDescription(s(R.string.project_new)).performClick()
        tap(s(R.string.add_project_save), scroll = true)
        waitText(s(R.string.add_project_enter_name))
        type(R.string.add_project_name, "Alpha")
        tap(s(R.string.add_project_save), scroll = true)
        waitText("您输入的项目名称已经存在")
        // The save button still being there shows the form stayed open.
        rule.onNodeWithText(s(R.string.add_project_save)).assertExists()
        type(R.string.add_project_name, "Delta")
        type(R.string.add_project_manager, "Ann")
        type(R.string.add_project_hourly_rate, "50")
        tap(s(R.string.add_project_save), scroll = true)
        // The list heading appearing shows that the save returned to the project list.
        waitText(s(R.string.project_management))
        val delta = projects.getAll().single { it.name == "Delta" }
        assertEquals("Ann" to 50.0, delta.manager to delta.hourlyRate)
    }

    @Test fun detailShowsRecordsEditsAndDeletesThem() {
        val id = addProject("Alpha")
        addRecord(id, 1_700_000_000_000, 5400, "first")
        addRecord(id, 1_700_100_000_000, 3600, "second")
        openProjects()
        tap("Alpha")
        // 5400 s + 3600 s = 9000 s, shown as 2.5h.
        waitText("2.5h")
        tap("second", scroll = true)
        // scroll = false because the note field is in the edit dialog.
        type(R.string.edit_record_note, "changed", scroll = false)
        tap(s(R.string.edit_record_confirm))
        // Polls the repository until the edited note is stored.
        rule.waitUntil(5_000) { records.getByProject(id).any { it.note == "changed" } }
        waitGone(s(R.string.edit_record_title))
        // Waits until the update message is gone before the swipe starts.
        waitGone("记录已更新")
        rule.onNodeWithText("first").performScrollTo().performTouchInput { swipeLeft() }
        tap(s(R.string.project_detail_delete))
        waitGone("first")
        // Only the 3600 s record is left, so the total reads 1h.
        waitText("1h")
        assertEquals(listOf("changed"), records.getByProject(id).map { it.note })
    }

    /**
     * Deletes the two records one after another and waits for each deleted message to clear; the
     * row that disappears must be the one that was swiped.
     */
    @Test fun swipeAfterADeleteTakesTheSwipedRecord() {
        val id = addProject("Alpha")
        addRecord(id, 1_700_000_000_000, 5400, "first")
        addRecord(id, 1_700_100_000_000, 3600, "second")
        openProjects()
        tap("Alpha")
        for (note in listOf("second", "first")) {
            waitText(note)
            rule.onNodeWithText(note).performScrollTo().performTouchInput { swipeLeft() }
            tap(s(R.string.project_detail_delete))
            waitGone(note)
            waitGone("记录已删除")
        }
        assertEquals(0, records.getByProject(id).size)
    }

    /**
     * Changes manager and status through the edit form, and the stored row must carry both.
     */
    @Test fun editChangesTheStoredProject() {
        val id = addProject("Alpha")
        openProjects()
        tap("Alpha")
        tap(s(R.string.project_detail_edit))
        type(R.string.add_project_manager, "Bob")
        tap(s(R.string.status_paused), scroll = true)
        tap(s(R.string.add_project_save), scroll = true)
        waitText(s(R.string.project_detail_title))
        val stored = projects.getById(id)!!
        assertEquals("Bob" to Project.STATUS_PAUSED, stored.manager to stored.status)
    }

    /**
     * A record is added so the final asserts can show that deleting a project also deletes its
     * records.
     */
    @Test fun deleteNeedsTheRightName() {
        val id = addProject("Alpha")
        addRecord(id, 1_700_000_000_000, 3600)
        openProjects()
        fun deleteTyping(name: String) {
            rule.onNodeWithText("Alpha").performTouchInput { swipeLeft() }
            tap("删除")
            rule.onNodeWithText("删除项目").assertDoesNotExist() // only the name dialog is left
            rule.onNodeWithText("请输入项目名称").performTextInput(name)
            tap("确认删除")
        }
        // A misspelled name shows the name error and must leave the project in storage.
        deleteTyping("Alpah")
        waitText(s(R.string.project_name_error))
        assertEquals(1, projects.getAll().size)
        deleteTyping("Alpha")
        // Deletion is asynchronous, so this polls until the repository is empty.
        rule.waitUntil(5_000) { projects.getAll().isEmpty() }
        assertNull(projects.getById(id))
        assertEquals(0, records.getByProject(id).size)
    }

    @Test fun dragReordersAndTheOrderIsSaved() {
        // The header and three cards need a taller screen than the default one.
        RuntimeEnvironment.setQualifiers("+h1000dp")
        // Recreating the activity applies the taller height qualifier before the projects are
        // added and the tab is opened.
        rule.activityRule.scenario.recreate()
        val names = listOf("Alpha", "Beta", "Gamma")
        names.forEach { addProject(it) }
        openProjects()
        waitText("Gamma")
        // Sorts the names by each card's top edge, giving the on-screen order from top to bottom.
        fun shown() = names.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        val before = shown()
        // Presses 20 px below the card's top centre, holds 1000 ms to start the drag, moves up 14
        // × 30 = 420 px, then releases.
        rule.onNodeWithText(before[2]).performTouchInput {
            down(topCenter + Offset(0f, 20f))
            advanceEventTime(1_000)
            repeat(14) { moveBy(Offset(0f, -30f)) }
            up()
        }
        // The bottom card moves to the top and the other two keep their relative order.
        val expected = listOf(before[2], before[0], before[1])
        // getAll's order must match, which shows the new order was saved.
        rule.waitUntil(5_000) { projects.getAll().map { it.name } == expected }
        // Leaving the tab and coming back reloads the list from the database.
        rule.onNode(hasText(s(R.string.nav_home)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        openProjects()
        waitText("Gamma")
        // After the reload the screen shows the saved order.
        assertEquals(expected, shown())
    }
}
