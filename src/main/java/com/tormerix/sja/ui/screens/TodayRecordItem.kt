/*
 * Shows one of today's records as a tappable row with a colour dot, project name, optional note,
 * clock times and the elapsed duration.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.components.formatDateTime
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.toTimerString

/**
 * 今日记录的一行：项目色点、项目名（已删除的项目显示未知项目）、备注、起止时间与时长；点击交给 onClick。
 */
@Composable
fun TodayRecordItem(
    record: TimeRecord,
    project: Project?,
    onClick: () -> Unit,
) {
    // The opaque surface hides anything drawn behind the row. Padding after clickable keeps the
    // padded area tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot falls back to primaryBlue when the project is null or its colour is 0, so an
        // unset colour never gives a transparent dot.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(if (project != null && project.color != 0) Color(project.color) else primaryBlue, CircleShape)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The fallback string is used only when project is null; an existing project with an
            // empty name shows empty text.
            Text(
                text = project?.name ?: stringResource(R.string.home_unknown_project),
                fontWeight = FontWeight.SemiBold
            )
            if (record.note.isNotBlank()) {
                Text(text = record.note, style = MaterialTheme.typography.bodyMedium)
            }
            // Both times use HH:mm. When endTime is null only the start is shown, for example
            // 09:05 rather than 09:05 - 10:30.
            Text(
                text = record.startTime.formatDateTime("HH:mm") + (record.endTime?.let { " - " + it.formatDateTime("HH:mm") } ?: ""),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // toTimerString formats durationSeconds. HomeScreenTest waits for 01:30:00 after a
        // 5400-second record is saved.
        Text(text = record.durationSeconds.toTimerString(), fontWeight = FontWeight.Bold)
    }
}
