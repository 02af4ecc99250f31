/*
 * Shows statistics in two tabs, all read from StatsViewModel's uiState. The by-time tab has a day,
 * week or month selector, a date chooser, three hour totals, and bar and pie charts of hours per
 * project. The by-project tab has a project picker, a year stepper, and monthly and quarterly bar
 * charts. Every control writes back through a view-model setter, and the screen redraws from the
 * new state; no totals are computed here. Chart colours come from projectColors. The date dialog
 * converts between the picker's UTC-midnight values and local calendar days.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormerix.sja.R
import com.tormerix.sja.data.repository.RecordRepository
import com.tormerix.sja.ui.components.BarChart
import com.tormerix.sja.ui.components.ChartLegend
import com.tormerix.sja.ui.components.PieChart
import com.tormerix.sja.ui.components.toLocalizedDateString
import com.tormerix.sja.ui.dialogs.ProjectPickerField
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.StatsMainTab
import com.tormerix.sja.ui.viewmodel.StatsUiState
import com.tormerix.sja.ui.viewmodel.StatsViewModel
import com.tormerix.sja.ui.viewmodel.SubPeriod
import java.util.Calendar
import java.util.TimeZone

// 项目未设颜色时按序取用的调色板
private val chartPalette = listOf(
    Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA),
    Color(0xFFE53935), Color(0xFF00ACC1), Color(0xFFFDD835), Color(0xFF6D4C41)
)

/**
 * Picks a colour for each entry by its position in data. A non-zero project colour is used as is;
 * otherwise the palette entry at index mod palette size is used. For example, an uncoloured
 * project at index 9 gets chartPalette[1]. The palette slot follows the row index, not the count
 * of uncoloured projects before it. The result lines up index for index with data.
 */
private fun projectColors(data: List<Pair<RecordRepository.ProjectInfo, Double>>): List<Color> =
    data.mapIndexed { i, (project, _) ->
        if (project.color != 0) Color(project.color) else chartPalette[i % chartPalette.size]
    }

/**
 * 统计页：按时间（日 / 周 / 月）与按项目（年度月度、季度分布）两个主标签。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(modifier: Modifier = Modifier, viewModel: StatsViewModel = viewModel()) {
    // collectAsState recomposes this screen on each uiState emission, so everything below reads
    // one snapshot of the state.
    val state by viewModel.uiState.collectAsState()

    // 每次进入页面重新读取项目，新记录随之显示
    LaunchedEffect(Unit) { viewModel.loadProjects() }

    // The whole column scrolls, so tall charts can run past the screen. spacedBy also separates
    // the items that StatsByTime and StatsByProject emit, because they emit straight into this
    // column.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.stats_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // selectedTabIndex is the enum ordinal, so the tabs must be created in
        // StatsMainTab.entries order, as the loop does.
        TabRow(selectedTabIndex = state.mainTab.ordinal) {
            StatsMainTab.entries.forEach { tab ->
                Tab(selected = state.mainTab == tab, onClick = { viewModel.setMainTab(tab) }, text = {
                    Text(stringResource(when (tab) {
                        StatsMainTab.ByTime -> R.string.stats_by_time
                        StatsMainTab.ByProject -> R.string.stats_by_project
                    }))
                })
            }
        }
        // Only the active tab's content is composed. Switching tabs drops the other tab's
        // remembered state, such as the date-dialog flag.
        when (state.mainTab) {
            StatsMainTab.ByTime -> StatsByTime(state, viewModel)
            StatsMainTab.ByProject -> StatsByProject(state, viewModel)
        }
    }
}

/**
 * Draws the by-time tab. Only subPeriod, selectedDate and the local dialog flag change here; the
 * totals and chart lists are shown exactly as the view model delivers them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatsByTime(state: StatsUiState, viewModel: StatsViewModel) {
    var showDatePicker by remember { mutableStateOf(false) }
    // selectedDate is epoch millis read into a Calendar in the device's default zone, so the date
    // label and the picker's starting day are local days.
    val selected = Calendar.getInstance().apply { timeInMillis = state.selectedDate }

    // Here too the tab index is the SubPeriod ordinal, tied to the order of SubPeriod.entries.
    TabRow(selectedTabIndex = state.subPeriod.ordinal) {
        SubPeriod.entries.forEach { period ->
            Tab(selected = state.subPeriod == period, onClick = { viewModel.setSubPeriod(period) }, text = {
                Text(stringResource(when (period) {
                    SubPeriod.Day -> R.string.stats_day
                    SubPeriod.Week -> R.string.stats_week
                    SubPeriod.Month -> R.string.stats_month
                }))
            })
        }
    }
    // Tapping anywhere on the row, padding included, opens the date dialog.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { showDatePicker = true }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Default.DateRange, contentDescription = null)
        Text(selected.toLocalizedDateString(), style = MaterialTheme.typography.titleMedium)
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SummaryCard(stringResource(R.string.stats_this_week), state.summaryWeek, Modifier.weight(1f))
        SummaryCard(stringResource(R.string.stats_this_month), state.summaryMonth, Modifier.weight(1f))
        SummaryCard(stringResource(R.string.stats_total), state.summaryTotal, Modifier.weight(1f))
    }

    Text(stringResource(R.string.stats_project_comparison), style = MaterialTheme.typography.titleMedium)
    // Names and colours both come from projectComparison, so bar i gets colour i.
    BarChart(
        data = state.projectComparison.map { it.first.name to it.second },
        colors = projectColors(state.projectComparison)
    )

    Text(stringResource(R.string.stats_project_ratio), style = MaterialTheme.typography.titleMedium)
    // The colours are computed once and shared, so each pie slice and its legend entry get the
    // same colour.
    val ratioColors = projectColors(state.projectRatio)
    PieChart(data = state.projectRatio.map { it.first.name to it.second }, colors = ratioColors)
    ChartLegend(labels = state.projectRatio.map { it.first.name }, colors = ratioColors)

    // The picker state is remembered only while the dialog is shown, so each opening starts again
    // from the current selectedDate.
    if (showDatePicker) {
        // DatePicker 以 UTC 零点表示日期，与本地日期互相换算
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // clear() zeroes the time fields, so the UTC calendar holds 00:00 of the local year,
            // month and day. For example, a local 5th at 23:00 becomes the 5th at 00:00 UTC and
            // does not slip to a neighbouring day.
            clear()
            set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis)
        // Dismissing, or confirming with no selection, only closes the dialog and leaves
        // selectedDate unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { utc ->
                        val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utc }
                        // The picked UTC day is copied field by field into a cleared default-zone
                        // calendar. A picker value for the 5th is therefore stored as local 00:00
                        // on the 5th, whatever the zone offset.
                        viewModel.setSelectedDate(Calendar.getInstance().apply {
                            clear()
                            set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
                        }.timeInMillis)
                    }
                    showDatePicker = false
                }) { Text(stringResource(R.string.stats_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.stats_cancel)) }
            }
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * The Double is passed to the stats_hours resource as its format argument, so that string decides
 * the rounding and the unit text.
 */
@Composable
private fun SummaryCard(label: String, hours: Double, modifier: Modifier = Modifier) {
    Card(modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(label, color = textSecondary, style = MaterialTheme.typography.labelMedium)
            Text(stringResource(R.string.stats_hours, hours), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The selected project is found by id in state.projects. An id with no match shows the field
 * empty, with its blank placeholder.
 */
@Composable
private fun StatsByProject(state: StatsUiState, viewModel: StatsViewModel) {
    ProjectPickerField(
        label = stringResource(R.string.stats_select_project),
        placeholder = "",
        projects = state.projects,
        selected = state.projects.firstOrNull { it.id == state.selectedProjectId },
        onSelect = { viewModel.setSelectedProject(it.id) }
    )

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // The year moves by one in either direction; this screen applies no lower or upper bound.
        TextButton(onClick = { viewModel.setYear(state.selectedYear - 1) }) { Text(stringResource(R.string.stats_prev_year)) }
        Text(state.selectedYear.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        TextButton(onClick = { viewModel.setYear(state.selectedYear + 1) }) { Text(stringResource(R.string.stats_next_year)) }
    }

    Text(stringResource(R.string.stats_monthly_dist), style = MaterialTheme.typography.titleMedium)
    // Each month number is formatted through stats_month_format. Calling stringResource inside map
    // works because the map runs during composition.
    BarChart(data = state.monthlyDistribution.map { stringResource(R.string.stats_month_format, it.first) to it.second })

    Text(stringResource(R.string.stats_quarterly_dist), style = MaterialTheme.typography.titleMedium)
    // Quarter labels are Q plus the number, for example 3 gives Q3, and they are not taken from
    // string resources.
    BarChart(data = state.quarterlyDistribution.map { "Q${it.first}" to it.second })
}
