/*
 * Returns a column body that lists a project's time records, or shows a placeholder message when
 * there are none. Each record becomes a swipe row. Swiping a row from end to start only writes
 * that record into the shared recordToDelete state, so whatever reads that state handles any
 * deletion. Each row's content comes from ProjectDetailRecordSwipeContent.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.theme.textSecondary

/**
 * Returns a lambda instead of emitting UI directly, so the caller chooses where in its ColumnScope
 * the list is placed.
 */
internal fun ProjectDetailRecordsContent(
    records: List<TimeRecord>,
    recordToDelete: MutableState<TimeRecord?>,
    project: Project,
    onEditRecord: (TimeRecord) -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty list shows only the centred placeholder text, with no rows and no dividers.
        if (records.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.project_detail_no_records),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // key(record.id) ties each row's remembered swipe state to its record, not its
            // position, so removing or reordering records does not give one row's swipe state to
            // another.
            records.forEachIndexed { index, record -> key(record.id) {
                val dismissState = rememberSwipeToDismissBoxState(
                    confirmValueChange = { value ->
                        if (value == SwipeToDismissBoxValue.EndToStart) {
                            recordToDelete.value = record
                        }
                        // Only mark the record; the row never settles in the dismissed state
                        false
                    }
                )

                // Only end-to-start swipes are enabled, which is the only direction
                // confirmValueChange acts on.
                SwipeToDismissBox(
                    state = dismissState,
                    backgroundContent = {
                        RecordDeleteBackground()
                    },
                    enableDismissFromStartToEnd = false,
                    enableDismissFromEndToStart = true,
                    content = ProjectDetailRecordSwipeContent(record, project, onEditRecord)
                )

                // Dividers go only between rows: with three records, indices 0 and 1 each get one,
                // and index 2 (lastIndex) gets none.
                if (index < records.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                    )
                }
            } }
        }
    }
}
