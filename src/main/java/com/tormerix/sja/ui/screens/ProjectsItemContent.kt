/*
 * Renders one project row of a lazy list as a card that opens a detail page on click, marks its
 * project for deletion, or reorders it by long-press drag. The drag state, draggingIndex and
 * draggingOffset, lives outside this class and is read by every row. The same state is also handed
 * to the start, end and cancel handlers. Each drag move adds its vertical delta to the offset.
 * Once the dragged row's center lies over another visible project row, the view model moves the
 * project and the index and offset shift to the new slot.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.viewmodel.ProjectsUiState
import com.tormerix.sja.ui.viewmodel.ProjectsViewModel

class ProjectsItemContent(
    private val items: List<Project>,
    private val viewModel: ProjectsViewModel,
    private val listState: LazyListState,
    private val state: State<ProjectsUiState>,
    private val draggingIndex: MutableState<Int?>,
    private val draggingOffset: MutableState<Float>,
    private val currentPage: MutableState<ProjectsPage>,
    private val projectToDelete: MutableState<Project?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val project = items[index]
        // Null when the state has no stats for this project; the card then shows 0.0 for hours and
        // cost.
        val stats = state.value.projectStats[project.id]
        val isDragging = draggingIndex.value == index
        // The gesture block below starts once per item, so it reads the index through this to
        // get the project's position at the time the drag starts.
        val currentIndex by rememberUpdatedState(index)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(DragOffsetProvider(isDragging, draggingOffset))
                .pointerInput(Unit) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            DragStartHandler(isDragging, currentIndex, draggingIndex, draggingOffset)(it)
                        },
                        onDragEnd = DragEndHandler(viewModel, draggingIndex, draggingOffset),
                        onDragCancel = DragCancelHandler(draggingIndex, draggingOffset)
                    ) { change, dragAmount ->
                        change.consume()
                        // Added before any check below, so the card follows the pointer even when
                        // this event makes no swap.
                        draggingOffset.value += dragAmount.y
                        // No row is being dragged, so there is nothing to swap.
                        val fromIndex = draggingIndex.value ?: return@detectDragGesturesAfterLongPress
                        val visibleItems = listState.layoutInfo.visibleItemsInfo
                        // If the dragged row has scrolled out of view, this event makes no swap. The
                        // header is list item 0, so project i is list item i + 1.
                        val draggedItem = visibleItems.firstOrNull { it.index == fromIndex + 1 } ?: return@detectDragGesturesAfterLongPress
                        // Center in list pixels: for example, a row at offset 200 with size 100,
                        // dragged down 70, gives 320.
                        val draggedCenter = draggedItem.offset + draggedItem.size / 2 + draggingOffset.value.toInt()
                        // Swap with the visible item under the dragged item's center
                        val targetItem = visibleItems.firstOrNull { other ->
                            other.index > 0 && other.index != draggedItem.index && draggedCenter in other.offset..(other.offset + other.size)
                        } ?: return@detectDragGesturesAfterLongPress
                        // Index 0 is excluded above, so the header never becomes a target;
                        // subtracting 1 turns the list index back into a project index.
                        val toIndex = targetItem.index - 1
                        viewModel.moveProject(fromIndex, toIndex)
                        draggingIndex.value = toIndex
                        // Rebases the offset to the new slot: with the row at 200 and offset 70, a
                        // target at 310 leaves -40, so the card still draws at 270.
                        draggingOffset.value -= (targetItem.offset - draggedItem.offset)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            ProjectCard(
                project = project,
                totalHours = stats?.first ?: 0.0,
                laborCost = stats?.second ?: 0.0,
                onClick = {
                    if (draggingIndex.value == null) {
                        viewModel.showProjectDetail(project)
                        currentPage.value = ProjectsPage.DETAIL
                    }
                },
                onDelete = { projectToDelete.value = project },
                isDragging = isDragging
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
