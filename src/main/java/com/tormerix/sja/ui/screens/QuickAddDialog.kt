/*
 * Collects one manual time entry (project, day, hours and note) and submits it through
 * HomeViewModel.submitQuickAdd. All form values live in remembered local state. The date is stored
 * as a local day-start timestamp and converted to and from the UTC-midnight values that DatePicker
 * uses. The save button checks the inputs first, and only after every check passes does it launch
 * the suspend submit, closing the dialog when the submit returns true.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.db.getDayStart
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.components.toLocalizedDateString
import com.tormerix.sja.ui.dialogs.ProjectPickerField
import com.tormerix.sja.ui.viewmodel.HomeViewModel
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * 一键补录：项目（进行中的项目，默认首页所选）、日期、工时与备注。
 * 未选项目、工时不是正数、超过 24 小时分别提示；submitQuickAdd 成功后关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QuickAddDialog(
    projects: List<Project>,
    selectedProjectId: Long?,
    viewModel: HomeViewModel,
    onDismiss: () -> Unit
) {
    // The click handler cannot call suspend functions, so submitQuickAdd runs in a coroutine scope
    // tied to this dialog's composition.
    val scope = rememberCoroutineScope()
    // remember has no keys, so the match against selectedProjectId runs only once. A null or
    // unmatched id leaves the field empty, and later changes to either parameter do not reset it.
    var project by remember { mutableStateOf(projects.find { it.id == selectedProjectId }) }
    // Defaults to the start of today, and is replaced only by the date picker.
    var dayStart by remember { mutableStateOf(getDayStart(Calendar.getInstance())) }
    var hoursText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Holds a string resource id rather than text, and is recomputed on each save press, so a
    // corrected input clears the message on the next try.
    var error by remember { mutableStateOf<Int?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from dayStart, both for the button label and to seed the
    // picker.
    val day = Calendar.getInstance().apply { timeInMillis = dayStart }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.quick_add_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                ProjectPickerField(
                    label = stringResource(R.string.quick_add_project),
                    placeholder = stringResource(R.string.home_select_project),
                    projects = projects,
                    selected = project,
                    onSelect = { project = it }
                )
                OutlinedButton(onClick = { showDatePicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(day.toLocalizedDateString())
                }
                OutlinedTextField(
                    value = hoursText,
                    onValueChange = { hoursText = it },
                    label = { Text(stringResource(R.string.quick_add_hours)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(stringResource(R.string.quick_add_note_label)) },
                    placeholder = { Text(stringResource(R.string.quick_add_note_placeholder)) },
                    modifier = Modifier.fillMaxWidth()
                )
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val hours = hoursText.toDoubleOrNull()
                val chosen = project
                error = when {
                    chosen == null -> R.string.quick_add_select_project
                    hours == null || hours <= 0 -> R.string.quick_add_invalid_hours
                    // Exactly 24 passes and 24.5 fails. The checks run in order, so with no
                    // project chosen only the project message shows, however bad the hours are.
                    hours > 24 -> R.string.quick_add_hours_exceed
                    else -> null
                }
                if (error == null) {
                    // The !! on chosen and hours are reached only after the checks above have
                    // passed. If submitQuickAdd returns false, the dialog stays open with the
                    // inputs kept.
                    scope.launch {
                        if (viewModel.submitQuickAdd(chosen!!.id, dayStart, hours!!, note)) onDismiss()
                    }
                }
            }) { Text(stringResource(R.string.quick_add_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.quick_add_cancel)) }
        }
    )

    // The picker block leaves composition when closed, so its remembered state is created fresh
    // from the current day each time it opens.
    if (showDatePicker) {
        // DatePicker works in UTC midnights; the chosen calendar day is mapped to the local day start.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // clear() zeroes the time fields, so the value is exactly UTC midnight of the shown
            // local date; for a local day of 5 March it is 5 March 00:00 UTC.
            clear()
            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        }
        // The initial selection only applies when the state is first created, which happens each
        // time the picker opens.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = utc.timeInMillis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        utc.timeInMillis = millis
                        // The year, month and day are read in UTC and set on a local calendar. In
                        // UTC-5, 5 March 00:00 UTC is 4 March 19:00 locally, yet the stored date
                        // still becomes 5 March. If nothing is selected, dayStart keeps its value.
                        dayStart = getDayStart(Calendar.getInstance().apply {
                            set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
                        })
                    }
                    showDatePicker = false
                }) { Text(stringResource(R.string.quick_add_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.quick_add_cancel)) }
            }
        ) {
            // The picker is the dialog's body, and its confirm button reads the selection from
            // pickerState.
            DatePicker(state = pickerState)
        }
    }
}
