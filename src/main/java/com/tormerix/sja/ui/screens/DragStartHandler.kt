/*
 * When a drag begins, records this row's index as the dragged one and zeroes the offset, unless
 * this row is already dragging. The touch position is ignored.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(private val isDragging: Boolean, private val index: Int, private val draggingIndex: MutableState<Int?>, private val draggingOffset: MutableState<Float>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!isDragging) {
            draggingIndex.value = index
            draggingOffset.value = 0f
        }
    }
}
