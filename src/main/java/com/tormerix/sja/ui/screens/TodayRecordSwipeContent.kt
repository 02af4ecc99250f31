package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.viewmodel.HomeUiState
import com.tormerix.sja.ui.viewmodel.HomeViewModel

/**
 * The project lookup scans the whole list on each recomposition. If ids repeat, the first match
 * wins.
 */
@Composable
fun RowScope.TodayRecordSwipeContent(
    record: TimeRecord,
    viewModel: HomeViewModel,
    stateDelegate: State<HomeUiState>,
) {
    // Project the record belongs to, or null if it no longer exists
    val project: Project? = stateDelegate.value.projects.find { it.id == record.projectId }
    TodayRecordItem(
        record = record,
        project = project,
        onClick = { viewModel.showEditRecord(record) },
    )
}
