/*
 * Lays out the home page as a scrolling column: a header row, the timer card and today's records
 * card, with five dialogs stacked above. The view model's state is collected once as
 * stateDelegate. Helper composables receive the delegate and read its value themselves. Two
 * dialogs follow view-model fields (pendingRecord, editingRecord). Three follow local flags
 * (recordToDelete, showQuickAdd, showMessages), so closing those never touches the view model.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormerix.sja.R
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.ui.components.StyledSnackbarHost
import com.tormerix.sja.ui.dialogs.EditRecordDialog
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.HomeViewModel
import com.tormerix.sja.ui.viewmodel.toTimerString

/**
 * 首页：计时卡片、今日记录、补录与消息。所有数据来自 HomeViewModel.uiState，操作都交给它；
 * 每次显示时重新加载项目、今日记录与消息，其它页签的改动因此会出现在这里。
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel()
) {
    // Kept as a State instead of unwrapped with by, so it can be handed to the timer card and the
    // swipe list, which read .value where they compose.
    val stateDelegate = viewModel.uiState.collectAsState()
    // A snapshot for this composition pass, so every read below in this function sees the same
    // values.
    val state = stateDelegate.value
    // Scope bound to this composition and handed to the timer card content; its coroutines are
    // cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so the snackbar queue survives recomposition; the same instance is shared with
    // the timer card and shown by the host at the bottom of the Box.
    val snackbarHostState = remember { SnackbarHostState() }
    // A MutableState object, not a delegate, so the swipe list can set it; null means the delete
    // dialog is hidden.
    val recordToDelete = remember { mutableStateOf<TimeRecord?>(null) }
    // Plain remember, so these flags reset to false after a configuration change.
    var showQuickAdd by remember { mutableStateOf(false) }
    var showMessages by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs each time HomeScreen enters composition but not on recomposition;
    // the three refreshes are called in this order.
    LaunchedEffect(Unit) {
        viewModel.refreshProjects()
        viewModel.refreshTodayRecords()
        viewModel.refreshMessages()
    }

    // The view model's message shows once, then is cleared.
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar is gone, so clearMessage runs only after
        // display. A new message cancels this run, and the next run shows and clears that one
        // instead.
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearMessage()
        }
    }

    // The Box lets the snackbar host sit over the scrolling column instead of inside it.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.home_welcome),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // Only raises the local flag; the quick add dialog at the end of this function
                // does the work.
                OutlinedButton(onClick = { showQuickAdd = true }) {
                    Text(stringResource(R.string.home_quick_add))
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The badge shows only for a count above zero; zero or a negative count shows a
                // bare button.
                BadgedBox(badge = {
                    if (state.unreadMessageCount > 0) Badge { Text(state.unreadMessageCount.toString()) }
                }) {
                    OutlinedButton(onClick = { showMessages = true }) {
                        Text(stringResource(R.string.home_notifications))
                    }
                }
            }

            // Gets the delegate, scope, context and snackbar state rather than plain values, so
            // the card reads fresh state and can post snackbars itself.
            Card(modifier = Modifier.fillMaxWidth()) {
                HomeScreenColumnContent(viewModel, stateDelegate, scope, context, snackbarHostState)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.home_today_records),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // todayTotalHours is a format argument; how it is rounded is up to the string
                    // resource.
                    Text(
                        text = stringResource(R.string.home_total_hours, state.todayTotalHours),
                        color = textSecondary
                    )
                }
                // With no records, a placeholder text replaces the swipe list.
                if (state.todayRecords.isEmpty()) {
                    Text(
                        text = stringResource(R.string.home_no_records),
                        color = textSecondary,
                        modifier = Modifier.padding(16.dp)
                    )
                } else {
                    // TodayRecordSwipeContent returns an object whose invoke runs with it as
                    // receiver. It gets recordToDelete so it can open the delete dialog below by
                    // setting it.
                    with(TodayRecordSwipeContent(stateDelegate, recordToDelete, viewModel)) { invoke() }
                }
            }
        }
        // Composed after the column so it draws on top, pinned to the Box's bottom.
        StyledSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // onDismissRequest is empty, so back or an outside tap leaves this dialog open until confirm
    // or cancel is chosen.
    state.pendingRecord?.let { pending ->
        AlertDialog(
            onDismissRequest = { },
            title = { Text(stringResource(R.string.home_confirm_save)) },
            text = {
                Column {
                    // Searches all projects, not only active ones; an id found in neither falls
                    // back to the unknown-project text.
                    Text(state.projects.find { it.id == pending.projectId }?.name ?: stringResource(R.string.home_unknown_project))
                    Text(stringResource(R.string.home_duration_label, pending.durationSeconds.toTimerString()))
                    // A blank note adds no line.
                    if (pending.note.isNotBlank()) Text(pending.note)
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmSave) { Text(stringResource(R.string.home_confirm_save_btn)) }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelSave) { Text(stringResource(R.string.home_cancel)) }
            }
        )
    }

    // Visible while the view model holds an editingRecord, so it goes away only when the view
    // model changes that field after hideEditRecord or updateRecord.
    state.editingRecord?.let { editingRecord ->
        EditRecordDialog(
            record = editingRecord,
            projects = state.projects,
            onDismiss = viewModel::hideEditRecord,
            onSave = viewModel::updateRecord
        )
    }

    // Confirm deletes by id and then clears the local state; cancel or dismiss only clears it, so
    // the record stays.
    recordToDelete.value?.let { record ->
        AlertDialog(
            onDismissRequest = { recordToDelete.value = null },
            title = { Text(stringResource(R.string.home_confirm_delete)) },
            text = { Text(stringResource(R.string.home_delete_record_msg)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRecord(record.id)
                    recordToDelete.value = null
                }) { Text(stringResource(R.string.home_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { recordToDelete.value = null }) { Text(stringResource(R.string.home_cancel)) }
            }
        )
    }

    // Offers only active projects, preselecting the current selection; onDismiss just lowers the
    // flag.
    if (showQuickAdd) {
        QuickAddDialog(
            projects = state.activeProjects,
            selectedProjectId = state.selectedProjectId,
            viewModel = viewModel,
            onDismiss = { showQuickAdd = false }
        )
    }

    // The dialog stays open while messages change, so read and delete results show in place once
    // the view model updates the list.
    if (showMessages) {
        MessagesDialog(
            messages = state.messages,
            onRead = viewModel::markMessageAsRead,
            onDelete = viewModel::deleteMessage,
            onDismiss = { showMessages = false }
        )
    }
}
