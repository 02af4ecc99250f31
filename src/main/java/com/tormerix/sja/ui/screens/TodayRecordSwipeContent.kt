/*
 * Renders today's time records as a padded column of rows with thin dividers between them. Each
 * row can be swiped from end to start to mark it for deletion. The class holds the shared UI
 * state, the recordToDelete slot and the view model, and its invoke loops over todayRecords. The
 * content of each row comes from the RowScope extension, which looks up the record's project and
 * calls showEditRecord on tap. A swipe only stores the record in recordToDelete; acting on that
 * mark is left to whoever reads the state.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.viewmodel.HomeUiState
import com.tormerix.sja.ui.viewmodel.HomeViewModel

@Composable
fun RowScope.TodayRecordSwipeContent(
    record: TimeRecord,
    viewModel: HomeViewModel,
    stateDelegate: State<HomeUiState>,
) {
    // Project the record belongs to, or null if it no longer exists
    val project: Project? = stateDelegate.value.projects.find { it.id == record.projectId }
    // The click lambda captures this record, so a tap asks the view model to edit exactly this
    // row.
    TodayRecordItem(
        record = record,
        project = project,
        onClick = { viewModel.showEditRecord(record) },
    )
}

internal class TodayRecordSwipeContent(
    private val state: State<HomeUiState>,
    private val recordToDelete: MutableState<TimeRecord?>,
    private val model: HomeViewModel
) {

    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
        // key(record.id) ties each row's remembered swipe state and callback to its record.
        // Without it, removing or reordering records would let one row inherit another's swipe
        // state.
        state.value.todayRecords.forEachIndexed { index, record -> key(record.id) {
            // A swipe only marks the record for deletion; the row never settles dismissed.
            val confirmValueChange = remember(record) {
                { dismissValue: SwipeToDismissBoxValue ->
                    if (dismissValue == SwipeToDismissBoxValue.EndToStart) {
                        // Only one record is marked at a time; a later swipe on another row
                        // replaces the earlier mark.
                        recordToDelete.value = record
                    }
                    // Returning false for every value keeps the row in place, so the list changes
                    // only when todayRecords itself changes.
                    false
                }
            }
            SwipeToDismissBox(
                state = rememberSwipeToDismissBoxState(
                    confirmValueChange = confirmValueChange
                ),
                backgroundContent = {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                },
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true
            ) { TodayRecordSwipeContent(record, model, state) }
            // A divider follows every row but the last. For three records, indices 0 and 1 get a
            // divider and index 2 does not.
            if (index < state.value.todayRecords.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .padding(vertical = 12.dp)
                        .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                )
            }
        } }
        }
    }
}
