/*
 * Shows one project's read-only details and its time records, and hands every change to the
 * caller's callbacks. The caller supplies the project, the record list and the total hours, so
 * this screen never computes them. The only state it keeps is recordToDelete, which it shares with
 * ProjectDetailRecordsContent. A delete confirmation dialog is shown while that state is non-null,
 * and the record's id reaches onDeleteRecord only through that dialog's confirm button.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.components.formatCurrency
import com.tormerix.sja.ui.components.formatNumber
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.textSecondary

/**
 * One project's fields, total hours and records. A tap on a record edits it; a left swipe asks
 * before onDeleteRecord gets the record's id.
 */
@Composable
fun ProjectDetailScreen(
    project: Project,
    records: List<TimeRecord>,
    totalHours: Double,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onEditRecord: (TimeRecord) -> Unit,
    onDeleteRecord: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Null means no dialog is open. The state object is passed as is to
    // ProjectDetailRecordsContent, so the records content and the dialog below read and write the
    // same value.
    val recordToDelete = remember { mutableStateOf<TimeRecord?>(null) }

    // The whole page, records included, scrolls as one Column rather than a lazy list, so every
    // record row is composed at once.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header row: Back on the left, Edit on the right, and a title weighted to fill the width
        // between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.project_detail_back))
            }
            Text(
                text = stringResource(R.string.project_detail_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
            )
            TextButton(onClick = onEdit) {
                Text(stringResource(R.string.project_detail_edit), color = primaryBlue)
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // project.color goes straight into Color, so the stored value sets the dot's
                    // colour, alpha included.
                    Text(text = "●", color = Color(project.color), modifier = Modifier.padding(end = 8.dp))
                    Text(
                        text = project.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(project.status, color = textSecondary, fontSize = 14.sp)
                }
                // A description of only whitespace counts as blank and is hidden, leaving no empty
                // line.
                if (project.description.isNotBlank()) {
                    Text(project.description, color = textSecondary, fontSize = 14.sp)
                }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider()
                DetailField(stringResource(R.string.project_detail_manager), project.manager)
                // The rate is formatted with formatNumber and then placed into a format string
                // resource, while the amount below uses formatCurrency.
                DetailField(
                    stringResource(R.string.project_detail_rate),
                    stringResource(R.string.project_detail_rate_format, project.hourlyRate.formatNumber())
                )
                DetailField(stringResource(R.string.project_detail_amount), project.amount.formatCurrency())
                // The total comes from the totalHours parameter rather than a sum over records,
                // and the "h" suffix is hard-coded instead of read from resources.
                DetailField(stringResource(R.string.project_detail_total_hours), "${totalHours.formatNumber()}h")
            }
        }
        Text(
            text = stringResource(R.string.project_detail_records),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        // ProjectDetailRecordsContent is called here and returns the card's content lambda. It
        // receives the delete state, so row actions can open the dialog below.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            content = ProjectDetailRecordsContent(records, recordToDelete, project, onEditRecord)
        )
    }

    // The dialog is placed outside the scrolling Column, so it appears no matter how far the page
    // is scrolled. The let captures the record for both buttons.
    recordToDelete.value?.let { record ->
        AlertDialog(
            onDismissRequest = { recordToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteRecord(record.id)
                    recordToDelete.value = null
                }) { Text(stringResource(R.string.project_detail_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { recordToDelete.value = null }) {
                    // Cancel and an outside tap both just clear the state, and onDeleteRecord is
                    // not called.
                    Text(stringResource(R.string.project_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.project_detail_confirm_delete)) },
            text = { Text(stringResource(R.string.project_detail_delete_record_msg)) }
        )
    }
}

/**
 * Label on the left and value on the right. The 12dp top padding spaces the stacked rows under the
 * divider.
 */
@Composable
private fun DetailField(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = textSecondary, fontSize = 14.sp)
        Text(value, fontSize = 14.sp)
    }
}
