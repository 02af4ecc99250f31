/*
 * Renders one time record as a full-width tappable row, and separately draws a delete-icon
 * background for the same row's left swipe. The row reads startTime, note and durationSeconds from
 * the TimeRecord and formats them through formatDateTime, toHours and formatNumber. The colour bar
 * takes the project colour as a packed ARGB Int, used unchanged.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tormerix.sja.data.db.toHours
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.components.formatDateTime
import com.tormerix.sja.ui.components.formatNumber
import com.tormerix.sja.ui.theme.textSecondary

/**
 * One record row of the project detail: a bar in the project colour, start time, note and hours.
 */
@Composable
internal fun RecordItem(
    timeRecord: TimeRecord,
    projectColor: Int,
    onTap: () -> Unit
) {
    // The surface background makes the row opaque, so anything drawn behind it stays hidden until
    // the row moves. Padding comes after clickable, so taps on the padded area also reach onTap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onTap)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 by 36 dp bar with 2 dp corners, so the ends are fully rounded. Color(0) has zero
        // alpha, so a project colour of 0 leaves the bar invisible.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(36.dp)
                .background(Color(projectColor), RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the bar and the hours text, so a
        // long note wraps here instead of pushing the hours off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(timeRecord.startTime.formatDateTime(), style = MaterialTheme.typography.bodyMedium)
            // Blank notes, including whitespace-only ones, get no second line, so the row has one
            // line of text.
            if (timeRecord.note.isNotBlank()) {
                Text(timeRecord.note, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The hours value comes from toHours and then formatNumber, and the h suffix is appended
        // afterwards. Rounding is whatever those two functions apply.
        Text(
            "${timeRecord.durationSeconds.toHours().formatNumber()}h",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/** Shown behind a record row while it is swiped left. */
@Composable
internal fun RecordDeleteBackground() {
    // The box fills the bounds it is given. CenterEnd puts the icon at the right edge, which is
    // the side a left swipe uncovers first.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // With a null contentDescription, accessibility services do not announce the icon.
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.padding(end = 16.dp).size(24.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
