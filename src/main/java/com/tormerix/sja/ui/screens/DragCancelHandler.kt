/*
 * Clears the shared drag state, setting the index to null and the offset to zero, without saving
 * any order.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(private val draggingIndex: MutableState<Int?>, private val draggingOffset: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        draggingIndex.value = null
        draggingOffset.value = 0f
    }
}
