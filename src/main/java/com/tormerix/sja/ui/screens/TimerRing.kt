/*
 * Draws a capsule progress ring filling its parent: a faint full outline, with the same outline in
 * full colour clipped horizontally to the progress fraction.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.tormerix.sja.ui.theme.primaryBlue

/**
 * 胶囊形计时环：浅色底环，progress（0..1）部分从左向右描出；计时中为主色，否则为描边色。
 */
@Composable
fun TimerRing(progress: Float, isRunning: Boolean) {
    val color = if (isRunning) primaryBlue else MaterialTheme.colorScheme.outline
    Canvas(modifier = Modifier.fillMaxSize()) {
        val stroke = 6.dp.toPx()
        // A stroke is centred on its path, so insetting by half the stroke keeps the whole line
        // inside the canvas.
        val topLeft = Offset(stroke / 2, stroke / 2)
        val ringSize = Size(size.width - stroke, size.height - stroke)
        // A corner radius of half the height makes both short ends fully round.
        val radius = CornerRadius(ringSize.height / 2)
        drawRoundRect(color.copy(alpha = 0.2f), topLeft, ringSize, radius, Stroke(stroke))
        // The clip works by x, not by arc length. Progress is clamped, so 0.5 on a 200 px canvas
        // reveals everything left of x = 100, and values outside 0..1 show the ring empty or full.
        clipRect(right = size.width * progress.coerceIn(0f, 1f)) {
            drawRoundRect(color, topLeft, ringSize, radius, Stroke(stroke))
        }
    }
}
