/*
 * Renders the create-or-edit form for a project and hands the typed values to a suspending save
 * callback. Every field is local Compose state seeded once from the optional project. The rate and
 * amount fields keep TextFieldValue so each edit can pass through filterDecimalInput, and colours
 * are stored as ARGB ints from a fixed palette. Saving checks only that the name is not blank,
 * then runs onSave in a coroutine tied to this composition and navigates back only when it reports
 * success.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.components.filterDecimalInput
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.statusActive
import com.tormerix.sja.ui.theme.statusArchived
import com.tormerix.sja.ui.theme.statusPaused
import kotlinx.coroutines.launch

/**
 * Fixed palette offered as swatches; its first entry is the default colour for a new project.
 */
private val projectColors = listOf(
    primaryBlue, statusActive, statusPaused, statusArchived,
    Color(0xFFE53935), Color(0xFF8E24AA), Color(0xFF00897B)
)

/**
 * The add form, prefilled when a project is given (edit). onSave gets name, description, manager,
 * hourly rate, amount, status and colour; true means saved and goes back, false stays on the form.
 */
@Composable
fun AddProjectScreen(
    project: Project? = null,
    onBack: () -> Unit,
    onSave: suspend (String, String, String, Double, Double, String, Int) -> Boolean,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // These remember calls have no key, so the fields are filled from project only on the first
    // composition. A different project passed in later leaves the current values in place.
    var name by remember { mutableStateOf(project?.name ?: "") }
    // Set only by a save attempt with a blank name, and cleared by the next keystroke in the name
    // field.
    var nameError by remember { mutableStateOf(false) }
    var description by remember { mutableStateOf(project?.description ?: "") }
    var manager by remember { mutableStateOf(project?.manager ?: "") }
    // Numbers are prefilled with Kotlin's Double.toString, so a rate of 120 appears as "120.0";
    // without a project both numeric fields start empty.
    var hourlyRate by remember { mutableStateOf(TextFieldValue(project?.hourlyRate?.toString() ?: "")) }
    var amount by remember { mutableStateOf(TextFieldValue(project?.amount?.toString() ?: "")) }
    // A new project starts as STATUS_ACTIVE.
    var status by remember { mutableStateOf(project?.status ?: Project.STATUS_ACTIVE) }
    // Kept as an ARGB Int, the same form in which swatches are compared and saved. A stored colour
    // outside the palette leaves every swatch unmarked until one is tapped.
    var color by remember { mutableStateOf(project?.color ?: projectColors.first().toArgb()) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The title switches between new and edit wording depending on whether project is null.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.add_project_back))
            }
            Text(
                text = stringResource(if (project == null) R.string.add_project_new else R.string.add_project_edit),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
        // Typing clears the error at once, so the message lasts only until the next edit.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; nameError = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_project_name)) },
            isError = nameError,
            supportingText = if (nameError) ({ Text(stringResource(R.string.add_project_enter_name)) }) else null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_project_desc)) },
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = manager,
            onValueChange = { manager = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_project_manager)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Each edit is replaced by whatever filterDecimalInput returns before it reaches state;
        // the amount field does the same.
        OutlinedTextField(
            value = hourlyRate,
            onValueChange = { hourlyRate = filterDecimalInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_project_hourly_rate)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = filterDecimalInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_project_amount)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        Text(stringResource(R.string.add_project_status), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs a stored status constant with its label. Exactly one chip is
            // selected because status holds a single value.
            listOf(
                Project.STATUS_ACTIVE to R.string.status_active,
                Project.STATUS_PAUSED to R.string.status_paused,
                Project.STATUS_ARCHIVED to R.string.status_archived
            ).forEach { (value, label) ->
                FilterChip(
                    selected = status == value,
                    onClick = { status = value },
                    label = { Text(stringResource(label)) }
                )
            }
        }
        Text(stringResource(R.string.add_project_color), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The selected swatch gets a 3 dp ring in onSurface; the others draw a zero-width
            // border.
            projectColors.forEach { c ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(c)
                        .border(
                            width = if (color == c.toArgb()) 3.dp else 0.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                            shape = CircleShape
                        )
                        .clickable { color = c.toArgb() }
                )
            }
        }
        Button(
            onClick = {
                if (name.isBlank()) {
                    nameError = true
                } else {
                    // The coroutine uses the composition's scope, so it is cancelled if the screen
                    // leaves composition before onSave returns.
                    scope.launch {
                        // Empty or unparsable numbers are sent as 0.0; for example, a blank amount
                        // field saves amount 0.0.
                        val saved = onSave(
                            name, description, manager,
                            hourlyRate.text.toDoubleOrNull() ?: 0.0,
                            amount.text.toDoubleOrNull() ?: 0.0,
                            status, color
                        )
                        // On false the form stays with everything the user entered, so they can
                        // correct it and try again.
                        if (saved) onBack()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
        ) {
            Text(stringResource(R.string.add_project_save))
        }
    }
}
