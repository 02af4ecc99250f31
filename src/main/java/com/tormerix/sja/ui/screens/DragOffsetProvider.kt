/*
 * Gives a row its layout offset. While the row is dragged, it moves vertically by the drag offset
 * rounded to whole pixels; otherwise it gets zero. isDragging is fixed at construction, while the
 * offset is read on each call.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class DragOffsetProvider(private val isDragging: Boolean, private val draggingOffsetState: MutableState<Float>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return if (isDragging) {
            // For example, an offset of 12.6f becomes y = 13, and x stays 0.
            IntOffset(0, draggingOffsetState.value.roundToInt())
        } else IntOffset.Zero
    }
}
