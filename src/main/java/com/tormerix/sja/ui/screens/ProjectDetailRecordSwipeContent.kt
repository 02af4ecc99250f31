/*
 * Builds the content of a swipeable record row: a RecordItem drawn in the project's colour, which
 * passes its own record to onEditRecord when tapped.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord

internal fun ProjectDetailRecordSwipeContent(
    record: TimeRecord,
    project: Project,
    onEditRecord: (TimeRecord) -> Unit
): @Composable RowScope.() -> Unit = {
    RecordItem(
        timeRecord = record,
        projectColor = project.color,
        onTap = { onEditRecord(record) }
    )
}
