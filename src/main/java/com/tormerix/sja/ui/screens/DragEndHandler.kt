/*
 * Finishes a drag by clearing the shared index and offset, as the cancel handler does, and then
 * has the view model save the current project order.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.runtime.MutableState
import com.tormerix.sja.ui.viewmodel.ProjectsViewModel

internal class DragEndHandler(private val viewModel: ProjectsViewModel, private val draggingIndex: MutableState<Int?>, private val draggingOffset: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        draggingIndex.value = null
        draggingOffset.value = 0f
        viewModel.saveProjectOrder()
    }
}
