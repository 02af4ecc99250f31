/*
 * Shows the project list and switches, via the locally remembered currentPage, between the list,
 * an add form, a detail view and an edit form. All data comes from ProjectsViewModel.uiState, and
 * every user action is forwarded to the model. View-model messages appear once in a snackbar and
 * are then cleared. List cards can be reordered with a long-press drag, whose pixel offset is
 * turned into a target index. They can also be swiped left to start a two-step delete: a confirm
 * dialog, then a dialog where the project name must be typed.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.components.StyledSnackbarHost
import com.tormerix.sja.ui.components.formatCurrency
import com.tormerix.sja.ui.components.formatNumber
import com.tormerix.sja.ui.dialogs.EditRecordDialog
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.statusActive
import com.tormerix.sja.ui.theme.statusArchived
import com.tormerix.sja.ui.theme.statusPaused
import com.tormerix.sja.ui.viewmodel.ProjectsViewModel

/**
 * Top-level entry for the projects feature; model defaults to the viewModel() instance scoped to
 * the current owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(
    modifier: Modifier = Modifier,
    model: ProjectsViewModel = viewModel()
) {
    // Every new uiState emission recomposes the whole screen, including whichever page and dialogs
    // are active.
    val stateDelegate = model.uiState.collectAsState()
    val state by stateDelegate
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Page navigation lives only in remembered composition state, so it returns to LIST whenever
    // this composable leaves and re-enters composition.
    val currentPageState = remember { mutableStateOf(ProjectsPage.LIST) }
    var currentPage by currentPageState
    // Holds the project through both delete dialogs; the name-confirmation dialog reads it, so it
    // must stay set until that dialog closes.
    val projectToDeleteState = remember { mutableStateOf<Project?>(null) }
    var projectToDelete by projectToDeleteState
    var showNameConfirm by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }
    // Drag state for reordering: the list index being dragged (null when idle) and its accumulated
    // vertical offset in pixels.
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val draggingOffset = remember { mutableStateOf(0f) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so it runs once per entry into composition: it forces the list page and
    // reloads projects.
    LaunchedEffect(Unit) {
        currentPage = ProjectsPage.LIST
        model.loadProjects()
    }

    // showSnackbar suspends until the snackbar is gone, and only then is the message cleared.
    // Clearing sets the key back, so the same text posted again later still shows. A new message
    // arriving meanwhile cancels and restarts this effect.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            snackbar.showSnackbar(message)
            model.clearMessage()
        }
    }

    // Exactly one page is composed at a time; the dialogs below are drawn on top of whichever page
    // is active.
    when (currentPage) {
        ProjectsPage.LIST -> {
            Scaffold(
                modifier = modifier.fillMaxSize(),
                snackbarHost = { StyledSnackbarHost(snackbar) },
                floatingActionButton = {
                    FloatingActionButton(
                        onClick = { currentPage = ProjectsPage.ADD },
                        shape = CircleShape,
                        containerColor = primaryBlue,
                        contentColor = Color.White
                    ) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.project_new))
                    }
                }
            ) { innerPadding ->
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    state = listState
                ) {
                    // The header is item 0 of the LazyColumn, so LazyColumn positions run one
                    // ahead of project indices.
                    item {
                        ProjectsScreenItem(model, stateDelegate)(this)
                    }
                    // Keys by project.id so swipe and gesture state stay attached to the same
                    // project after a reorder; ids must be unique for LazyColumn keys.
                    items(
                        state.projects.size,
                        key = ProjectsItemKey({ _, project -> project.id }, state.projects),
                        contentType = ProjectsItemContentType(state.projects)
                    ) {
                        ProjectsItemContent(
                            state.projects, model, listState, stateDelegate, draggingIndex,
                            draggingOffset, currentPageState, projectToDeleteState
                        )(this, it)
                    }
                }
            }
        }

        // onSave only forwards the fields to addProject; leaving this page happens only through
        // onBack.
        ProjectsPage.ADD -> {
            AddProjectScreen(
                onBack = { currentPage = ProjectsPage.LIST },
                onSave = { name, description, manager, hourlyRate, amount, status, color ->
                    model.addProject(name, description, manager, hourlyRate, amount, status, color)
                },
                modifier = modifier
            )
        }

        // If no project is selected for detail, this branch renders nothing.
        ProjectsPage.DETAIL -> {
            state.selectedProjectForDetail?.let { project ->
                ProjectDetailScreen(
                    project = project,
                    records = state.selectedProjectRecords,
                    totalHours = state.selectedProjectTotalHours,
                    onBack = {
                        model.hideProjectDetail()
                        currentPage = ProjectsPage.LIST
                    },
                    onEdit = { currentPage = ProjectsPage.EDIT },
                    onEditRecord = { record -> model.showEditRecord(record) },
                    onDeleteRecord = { recordId -> model.deleteRecord(recordId) },
                    modifier = modifier
                )
            }
        }

        // Reuses the add form, prefilled with the selected project; Back returns to DETAIL rather
        // than the list.
        ProjectsPage.EDIT -> {
            state.selectedProjectForDetail?.let { project ->
                AddProjectScreen(
                    project = project,
                    onBack = { currentPage = ProjectsPage.DETAIL },
                    onSave = { name, description, manager, hourlyRate, amount, status, color ->
                        val updated = project.copy(
                            name = name,
                            description = description,
                            manager = manager,
                            hourlyRate = hourlyRate,
                            amount = amount,
                            status = status,
                            color = color,
                            updatedAt = System.currentTimeMillis()
                        )
                        model.updateProject(updated)
                    },
                    modifier = modifier
                )
            }
        }
    }

    // The list page has its own snackbar host; the other pages show messages through this one.
    if (currentPage != ProjectsPage.LIST) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) { StyledSnackbarHost(snackbar) }
    }

    // Driven entirely by view-model state, so this dialog can appear over any page and closes only
    // when the model clears editingRecord.
    state.editingRecord?.let { editingRecord ->
        EditRecordDialog(
            record = editingRecord,
            projects = state.projects,
            onDismiss = { model.hideEditRecord() },
            onSave = { record -> model.updateRecord(record) }
        )
    }

    // First delete step. Confirming opens the name dialog and resets its input but deliberately
    // leaves projectToDelete set for that dialog to check; this dialog then gives way to it.
    projectToDelete?.takeIf { !showNameConfirm }?.let { project ->
        AlertDialog(
            onDismissRequest = { projectToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    nameInput = ""
                    showNameConfirm = true
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { projectToDelete = null }) { Text("取消") }
            },
            title = { Text("删除项目") },
            text = { Text(stringResource(R.string.project_delete_msg, project.name)) }
        )
    }

    // p is read at composition time, so the confirm button compares against the project chosen
    // when this dialog was drawn.
    if (showNameConfirm) {
        val p = projectToDelete
        AlertDialog(
            onDismissRequest = {
                showNameConfirm = false
                projectToDelete = null
                nameInput = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    if (p != null && nameInput.trim() == p.name) {
                        // Input and name must match exactly after trimming the input, with case
                        // sensitivity; for example "Site A " matches "Site A". Deletion is then
                        // requested by name, not by id.
                        model.deleteProjectByName(nameInput.trim())
                    } else {
                        // A mismatch is reported through the model's message, which reaches the
                        // snackbar through the message effect above.
                        model.setMessage(context.getString(R.string.project_name_error))
                    }
                    showNameConfirm = false
                    projectToDelete = null
                    nameInput = ""
                }) { Text("确认删除") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showNameConfirm = false
                    projectToDelete = null
                    nameInput = ""
                }) { Text("取消") }
            },
            title = { Text("名称确认") },
            text = {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("请输入项目名称") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        )
    }
}

/**
 * One list row: a card wrapped in a swipe box whose left swipe only reports a delete request and
 * never dismisses the row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectCard(
    project: Project,
    totalHours: Double,
    laborCost: Double,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    isDragging: Boolean = false
) {
    // Returning false rejects every state change, so the card springs back after a swipe. An
    // end-to-start swipe only calls onDelete, and the removal is decided by the dialogs.
    val swipeState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onDelete()
            }
            false
        }
    )
    // The status string is matched literally against two values; any other status, including
    // empty, gets the archived colour.
    val statusColor = when (project.status) {
        Project.STATUS_ACTIVE -> statusActive
        Project.STATUS_PAUSED -> statusPaused
        else -> statusArchived
    }

    // Only right-to-left swiping is allowed, and it is turned off while the card is being dragged
    // so a reorder drag cannot also trigger delete.
    SwipeToDismissBox(
        state = swipeState,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = !isDragging,
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "删除",
                    modifier = Modifier.padding(end = 16.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    ) {
        // A dragged card is lifted visually with a higher container colour and 8dp elevation
        // instead of 1dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isDragging) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 8.dp else 1.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A coloured dot that reflects the status colour chosen above.
                    Text(text = "●", color = statusColor, modifier = Modifier.padding(end = 8.dp))
                    // Weight 1f lets the name and description take the leftover width, keeping the
                    // cost pinned at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = project.name,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = project.description,
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The labor cost passed in from the screen is formatted with formatCurrency.
                    Text(
                        text = laborCost.formatCurrency(),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = primaryBlue
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(modifier = Modifier.height(12.dp))
                // SpaceBetween spreads the four label-and-value columns evenly across the card
                // width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column { Text(stringResource(R.string.add_project_manager), fontSize = 14.sp); Text(project.manager, fontSize = 14.sp) }
                    // The hourly rate and amount come directly from the project's stored fields,
                    // formatted with formatNumber.
                    Column { Text(stringResource(R.string.add_project_hourly_rate), fontSize = 14.sp); Text(project.hourlyRate.formatNumber(), fontSize = 14.sp) }
                    Column { Text(stringResource(R.string.add_project_amount), fontSize = 14.sp); Text(project.amount.formatNumber(), fontSize = 14.sp) }
                    // Total hours use the value passed from the screen, which defaults to 0.0, and
                    // get an "h" suffix.
                    Column { Text(stringResource(R.string.project_total_hours), fontSize = 14.sp); Text("${totalHours.formatNumber()}h", fontSize = 14.sp) }
                }
            }
        }
    }
}

/** The pages ProjectsScreen switches between. */
enum class ProjectsPage { LIST, ADD, DETAIL, EDIT }
