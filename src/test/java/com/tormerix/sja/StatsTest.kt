package com.tormerix.sja

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.tormerix.sja.ui.components.BarChart
import com.tormerix.sja.ui.components.PieChart
import com.tormerix.sja.ui.viewmodel.StatsViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each step waits for the values of its own refresh before the next one starts, so no older
 * refresh can land after a newer one.
 */
@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule(order = 0) val fresh = FreshDbRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val year = Calendar.getInstance().get(Calendar.YEAR)

    private fun at(year: Int, month: Int, day: Int, hour: Int = 0, ms: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0, 0) }.timeInMillis + ms

    private fun hoursText(h: Double) = app().getString(R.string.stats_hours, h)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The chart drawn alone into a bitmap (the view has no background), with dp to pixels. */
    private fun draw(chart: @Composable () -> Unit): Pair<Bitmap, (Int) -> Int> {
        // The Column lets the chart keep its own height instead of the view's.
        val view = ComposeView(rule.activity).apply { setContent { Column { chart() } } }
        rule.runOnUiThread { rule.activity.setContentView(view) }
        rule.waitForIdle()
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        return shot to { dp -> (dp * rule.activity.resources.displayMetrics.density).toInt() }
    }

    @Test
    fun byTimeTotalsAndProjectComparison() {
        val a = addProject("甲")
        val b = addProject("乙")
        addRecord(a, at(2021, 6, 16, 12), 3600)   // selected day, Wednesday 16 June 2021
        addRecord(a, at(2021, 6, 14, 12), 7200)   // same week
        addRecord(b, at(2021, 6, 2, 12), 10800)   // same month, earlier week
        addRecord(a, at(2021, 5, 14, 12), 14400)  // last month
        addRecord(a, at(year, 1, 15, 12), 900)    // this year: marks the first refresh
        // The instance the screen's viewModel() gets from MainActivity.
        val vm = ViewModelProvider(rule.activity)[StatsViewModel::class.java]
        rule.waitUntil(5_000) { vm.uiState.value.summaryTotal == 0.25 }
        vm.setSelectedDate(at(2021, 6, 16))
        rule.waitUntil(5_000) { vm.uiState.value.summaryWeek == 3.0 }

        // Added before the tab opens: the screen reloads when shown.
        addRecord(b, at(2021, 6, 16, 14), 1800)
        rule.onNodeWithText(app().getString(R.string.nav_stats)).performClick()
        rule.waitUntil(5_000) { shown(hoursText(3.5)) && shown(hoursText(6.5)) }
        rule.onNodeWithText(hoursText(3.5)).assertIsDisplayed()
        fun comparison() = vm.uiState.value.projectComparison.map { it.first.name to it.second }
        assertEquals(listOf("甲" to 1.0, "乙" to 0.5), comparison())

        rule.onNodeWithText(app().getString(R.string.stats_week)).performClick()
        rule.waitUntil(5_000) { comparison() == listOf("甲" to 3.0, "乙" to 0.5) }
        rule.onNodeWithText(app().getString(R.string.stats_month)).performClick()
        rule.waitUntil(5_000) { comparison() == listOf("乙" to 3.5, "甲" to 3.0) }
        assertEquals(listOf("乙", "甲"), vm.uiState.value.projectRatio.map { it.first.name })
    }

    @Test
    fun byProjectMonthlyAndQuarterly() {
        val a = addProject("甲")
        val b = addProject("乙")
        // Mid-month at noon: the SQL reads months in UTC.
        val hours = mapOf(a to mapOf(2 to 2.0, 5 to 3.0), b to mapOf(8 to 1.0, 11 to 4.0))
        hours.forEach { (id, months) -> months.forEach { (m, h) -> addRecord(id, at(year, m, 15, 12), (h * 3600).toLong()) } }
        val vm = StatsViewModel(app())
        fun shows(id: Long) = with(vm.uiState.value) {
            monthlyDistribution == (1..12).map { it to (hours.getValue(id)[it] ?: 0.0) } &&
                quarterlyDistribution == hours.getValue(id).map { (m, h) -> ((m - 1) / 3 + 1) to h }
        }
        rule.waitUntil(5_000) { vm.uiState.value.selectedProjectId?.let(::shows) == true }
        val other = if (vm.uiState.value.selectedProjectId == a) b else a
        vm.setSelectedProject(other)
        rule.waitUntil(5_000) { shows(other) }
        vm.setYear(year + 1)
        rule.waitUntil(5_000) {
            with(vm.uiState.value) { monthlyDistribution == (1..12).map { it to 0.0 } && quarterlyDistribution.isEmpty() }
        }
    }

    @Test
    fun weekMonthYearRangesCountFirstAndLastMillisecondButNotTheEnd() {
        val p = addProject("甲")
        // A Monday in June whose week stays in June; hours are powers of two to tell records apart.
        val mon = (8..14).first {
            Calendar.getInstance().apply { timeInMillis = at(year, 6, it) }.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
        }
        listOf(
            at(year, 6, mon) to 1, at(year, 6, mon + 7, ms = -1) to 2, at(year, 6, mon + 7) to 4,
            at(year, 6, 1) to 8, at(year, 7, 1, ms = -1) to 16, at(year, 7, 1) to 32,
            at(year, 1, 1) to 64, at(year + 1, 1, 1, ms = -1) to 128, at(year + 1, 1, 1) to 256
        ).forEach { (start, h) -> addRecord(p, start, h * 3600L) }
        val vm = StatsViewModel(app())
        rule.waitUntil(5_000) { vm.uiState.value.summaryTotal == 255.0 }
        vm.setSelectedDate(at(year, 6, mon + 2))
        rule.waitUntil(5_000) { vm.uiState.value.summaryWeek == 3.0 && vm.uiState.value.summaryMonth == 31.0 }
    }

    @Test
    fun barChartDrawsXAxisLabels() {
        // A zero bar: below the x axis (144dp down) and right of the y axis (40dp) only the label draws.
        val (shot, px) = draw { BarChart(listOf("甲乙丙" to 0.0)) }
        assertTrue((px(148) until px(200)).any { y -> (px(44) until shot.width).any { shot.getPixel(it, y) ushr 24 != 0 } })
    }

    @Test
    fun pieUnderOneHourCloses() {
        // The disc's centre is at 90dp down; its left half is the second half of the sweep.
        val (shot, px) = draw { PieChart(listOf("甲" to 0.5), colors = listOf(Color.Red)) }
        assertEquals(android.graphics.Color.RED, shot.getPixel(shot.width / 2 - px(37), px(90)))
    }

    @Test
    fun chosenDateMovesTheYearTotal() {
        val p = addProject("甲")
        addRecord(p, at(year, 1, 1, 12), 900)         // this year: marks the first refresh
        addRecord(p, at(year - 1, 4, 9, 12), 7200)
        val vm = StatsViewModel(app())
        rule.waitUntil(5_000) { vm.uiState.value.summaryTotal == 0.25 }
        vm.setSelectedDate(at(year - 1, 4, 9))
        rule.waitUntil(5_000) { vm.uiState.value.summaryTotal == 2.0 }
    }
}
