/*
 * Provides the record-editing dialog and a reusable read-only project dropdown. EditRecordDialog
 * seeds its fields from the record and renders ProjectPickerField for the project plus two text
 * fields for hours and note. On save it passes a copied TimeRecord to onSave. ProjectPickerField
 * only reports the tapped project through onSelect and leaves storing the selection to its caller.
 * Closing is also left to the caller: Save never dismisses the dialog, and only Cancel or an
 * outside tap call onDismiss.
 */
package com.tormerix.sja.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import java.util.Locale

/**
 * 编辑一条工时记录：项目、工时（小时）与备注。保存时保留 id 与开始时间；工时未改动时
 * 保留原时长与结束时间，否则时长按小时换算为秒（小数部分截断），结束时间 = 开始时间 + 时长。
 */
@Composable
fun EditRecordDialog(
    record: TimeRecord,
    projects: List<Project>,
    onDismiss: () -> Unit,
    onSave: (TimeRecord) -> Unit
) {
    // Keyed on record, so opening the dialog for another record re-seeds every field instead of
    // keeping the previous edits.
    var projectId by remember(record) { mutableStateOf(record.projectId) }
    val prefilledHours = remember(record) { "%.2f".format(Locale.ROOT, record.durationSeconds / 3600.0) }
    var hoursText by remember(record) { mutableStateOf(prefilledHours) }
    var note by remember(record) { mutableStateOf(record.note) }
    // Null for empty or unparsable text such as "1,5". Save is enabled only when this value is
    // non-null and above zero, which is what lets the save handler use hours!!.
    val hours = hoursText.toDoubleOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit_record_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // If projectId matches none of the projects, the field shows the placeholder, yet
                // Save still writes that id back unchanged.
                ProjectPickerField(
                    label = stringResource(R.string.edit_record_project),
                    placeholder = stringResource(R.string.edit_record_select_project),
                    projects = projects,
                    selected = projects.find { it.id == projectId },
                    onSelect = { projectId = it.id }
                )
                // Save compares this text with the prefilled string, not the number. Unchanged
                // text keeps the stored seconds and end time, so a 5000 s record shown as "1.39"
                // stays 5000 s. Any other text, such as "1.4", gives 1.4 × 3600 = 5040 s and an
                // end time of start + 5,040,000 ms. Typing "1.5" over "1.50" still recomputes.
                OutlinedTextField(
                    value = hoursText,
                    onValueChange = { hoursText = it },
                    label = { Text(stringResource(R.string.edit_record_hours)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(stringResource(R.string.edit_record_note)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val keep = hoursText == prefilledHours
                    val duration = if (keep) record.durationSeconds else (hours!! * 3600).toLong()
                    onSave(
                        record.copy(
                            projectId = projectId,
                            durationSeconds = duration,
                            endTime = if (keep) record.endTime else record.startTime + duration * 1000L,
                            note = note
                        )
                    )
                },
                enabled = hours != null && hours > 0
            ) { Text(stringResource(R.string.edit_record_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.edit_record_cancel)) }
        }
    )
}

/**
 * 只读的项目下拉框：显示所选项目名（未选时显示 placeholder），点开列出 projects。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectPickerField(
    label: String,
    placeholder: String,
    projects: List<Project>,
    selected: Project?,
    onSelect: (Project) -> Unit
) {
    // The menu's open state belongs to this field alone and starts closed.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field is read-only and ignores onValueChange, so its text changes only when the
        // caller passes a new selected project. The non-editable anchor makes a tap anywhere on
        // the field open the menu.
        OutlinedTextField(
            value = selected?.name ?: placeholder,
            onValueChange = { },
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With an empty list the menu opens with no items; picking an item reports it and
            // closes the menu.
            projects.forEach { project ->
                DropdownMenuItem(
                    text = { Text(project.name) },
                    onClick = {
                        onSelect(project)
                        expanded = false
                    }
                )
            }
        }
    }
}
