/*
 * Backup tab: the local encrypted backup switch and password, backup now, the backup list with
 * restore / delete / export, and the cloud section whose login entry opens the account screen in
 * place of this one. All data comes from BackupViewModel.uiState; its messages show once in a
 * snackbar and are then cleared.
 */
package com.tormerix.sja.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormerix.sja.R
import com.tormerix.sja.data.backup.BackupInfo
import com.tormerix.sja.ui.components.StyledSnackbarHost
import com.tormerix.sja.ui.components.formatBackupTime
import com.tormerix.sja.ui.components.formatDateTime
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.BackupViewModel

/**
 * Besides uiState, the screen keeps only view-local choices in plain remember state: the open tab,
 * the profile swap, and the pending restore and export targets. None of these survive a
 * configuration change. Every action is routed to the view model.
 */
@Composable
fun BackupScreen(
    modifier: Modifier = Modifier,
    viewModel: BackupViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every new uiState, and everything below reads from
    // this snapshot.
    val state by viewModel.uiState.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // When true, the whole tab is replaced by ProfileScreen rather than shown over it.
    var showProfile by remember { mutableStateOf(false) }
    // Kept as a state holder rather than a delegated var so that BackupTabs receives the holder
    // itself, not just the current index.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Holds the backup awaiting restore confirmation; a non-null value shows the confirm dialog.
    var restoreTarget by remember { mutableStateOf<BackupInfo?>(null) }
    // Remembers which backup an export is for across the trip to the system file picker, since the
    // result callback receives only a Uri.
    var exportTarget by remember { mutableStateOf<BackupInfo?>(null) }
    // CreateDocument opens the system save dialog with the backup's name suggested; the callback
    // gets null when the user cancels.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val info = exportTarget
        // Export runs only when both a destination and a pending backup exist. The target is
        // cleared either way, so a later cancel cannot reuse it.
        if (uri != null && info != null) viewModel.exportBackup(info, uri)
        exportTarget = null
    }

    // Keyed on the message. showSnackbar suspends until the snackbar goes away, then clearMessage
    // nulls the message, and the restarted effect does nothing. If a new message arrives first,
    // this run is cancelled and its clearMessage is skipped, leaving the newer message to be shown
    // and cleared.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            snackbar.showSnackbar(message)
            viewModel.clearMessage()
        }
    }

    // Runs on first composition and again whenever the profile screen closes, so the list reflects
    // anything done there. Placing it before the early return keeps it in composition while the
    // profile is shown.
    LaunchedEffect(showProfile) { if (!showProfile) viewModel.loadBackups() }

    // The early return also skips the Scaffold and all dialogs below, so none of them can appear
    // over the profile screen.
    if (showProfile) {
        ProfileScreen(onBack = { showProfile = false }, modifier = modifier)
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { StyledSnackbarHost(snackbar) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column {
                Text(stringResource(R.string.backup_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.backup_subtitle), color = textSecondary)
            }

            // 本地加密备份
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.backup_local_encrypted), fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.backup_local_desc), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        // The switch shows the view model's value and moves only after
                        // setLocalBackupEnabled updates uiState.
                        Switch(checked = state.localBackupEnabled, onCheckedChange = { viewModel.setLocalBackupEnabled(it) })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only whether a password exists is shown; a blank string counts as not
                        // set.
                        Text(
                            stringResource(
                                if (state.localBackupPassword.isNotBlank()) R.string.backup_password_set
                                else R.string.backup_password_not_set
                            ),
                            modifier = Modifier.weight(1f),
                            color = textSecondary
                        )
                        // Opening the dialog goes through the view model's showPasswordDialog
                        // flag, not local state.
                        TextButton(onClick = { viewModel.showPasswordDialog() }) {
                            // LocalBackupPasswordLabel(state) returns a composable lambda, which
                            // is invoked here with the button's RowScope as receiver.
                            LocalBackupPasswordLabel(state)(this)
                        }
                    }
                    Text(stringResource(R.string.backup_local_security_note), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            TabRow(selectedTabIndex = selectedTab.intValue) {
                // BackupTabs returns the tab content, which is called inside TabRow.
                BackupTabs(selectedTab)()
            }
            // Tab 0 shows the summary card. Any other index shows the file list, or a single line
            // when there are no backups.
            if (selectedTab.intValue == 0) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // A lastBackupTime of 0 or less is shown as never backed up.
                        Text(
                            if (state.lastBackupTime > 0) stringResource(R.string.backup_latest, state.lastBackupTime.formatBackupTime())
                            else stringResource(R.string.backup_not_backed_up)
                        )
                        Text(
                            stringResource(R.string.backup_count_display, state.fileCount, state.backupSizeMb),
                            color = textSecondary
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = { viewModel.backupNow() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                        ) {
                            Text(stringResource(R.string.backup_now))
                        }
                    }
                }
            } else if (state.backups.isEmpty()) {
                Text(stringResource(R.string.backup_no_files), color = textSecondary)
            } else {
                // Delete goes straight to the view model, while restore first goes through
                // restoreTarget and its confirm dialog.
                state.backups.forEach { info ->
                    BackupItem(
                        info = info,
                        onRestore = { restoreTarget = info },
                        onDelete = { viewModel.deleteBackup(info) },
                        onExport = {
                            exportTarget = info
                            exportLauncher.launch(info.name)
                        }
                    )
                }
            }

            // 云备份
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.backup_cloud), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(stringResource(R.string.backup_cloud_coming_soon), color = textSecondary)
                    }
                    Text(stringResource(R.string.backup_cloud_sync_desc), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.backup_cloud_unavailable_msg), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    // Login swaps the tab for ProfileScreen; the cloud texts above are static
                    // resources.
                    TextButton(onClick = { showProfile = true }) {
                        Text(stringResource(R.string.backup_cloud_login), color = primaryBlue)
                    }
                }
            }
        }
    }

    // Shown and hidden by view model flags. Confirming hands over the password and leaves closing
    // the dialog to the view model.
    if (state.showPasswordDialog) {
        BackupPasswordDialog(
            onConfirm = { viewModel.setLocalBackupPassword(it) },
            onDismiss = { viewModel.dismissPasswordDialog() }
        )
    }

    // Only the confirm button calls confirmResetPassword; both the outside tap and Cancel call the
    // same dismiss method.
    if (state.showResetPasswordConfirmDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissResetPasswordConfirmDialog() },
            title = { Text(stringResource(R.string.backup_reset_password_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.backup_reset_password_warning))
                    Text(stringResource(R.string.backup_reset_password_danger), color = Color.Red)
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmResetPassword() }) {
                    Text(stringResource(R.string.backup_reset_anyway), color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissResetPasswordConfirmDialog() }) {
                    Text(stringResource(R.string.backup_cancel))
                }
            }
        )
    }

    // The target is cleared before restoreBackup runs, so the dialog closes on the same tap
    // whatever the restore does.
    restoreTarget?.let { info ->
        AlertDialog(
            onDismissRequest = { restoreTarget = null },
            title = { Text(stringResource(R.string.backup_restore_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.backup_restore_msg, info.name))
                    Text(stringResource(R.string.backup_restore_danger), color = Color.Red)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    restoreTarget = null
                    viewModel.restoreBackup(info)
                }) {
                    Text(stringResource(R.string.backup_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { restoreTarget = null }) {
                    Text(stringResource(R.string.backup_cancel))
                }
            }
        )
    }
}

@Composable
private fun BackupItem(
    info: BackupInfo,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(info.name, fontWeight = FontWeight.Bold)
            // The size is divided by 1024 and shown to one decimal, e.g. 2560 bytes gives "2.5
            // KB". format uses the default locale, so the decimal separator may be a comma.
            Text(
                "%.1f KB · %s".format(info.sizeBytes / 1024.0, info.createdAt.formatDateTime()),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            // Each button only forwards to its callback; BackupScreen decides what follows.
            Row {
                TextButton(onClick = onRestore) { Text(stringResource(R.string.backup_restore), color = primaryBlue) }
                TextButton(onClick = onExport) { Text(stringResource(R.string.backup_export), color = primaryBlue) }
                TextButton(onClick = onDelete) { Text(stringResource(R.string.backup_delete_backup), color = Color.Red) }
            }
        }
    }
}

@Composable
private fun BackupPasswordDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Plain remember means the fields start empty each time the dialog enters composition, because
    // it leaves composition whenever showPasswordDialog is false.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Holds a string resource id, or null when there is nothing to report; any edit to either
    // field clears it.
    var error by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.backup_set_password_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.backup_set_password_desc), color = textSecondary)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = { Text(stringResource(R.string.backup_password_label)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it; error = null },
                    label = { Text(stringResource(R.string.backup_confirm_password_label)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                error?.let { Text(stringResource(it), color = Color.Red) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    // Checked in order, so length wins: "abc" with a different confirmation
                    // reports too short. Six characters is the minimum, and a matching "abcdef"
                    // passes.
                    password.length < 6 -> R.string.backup_password_too_short
                    password != confirm -> R.string.backup_password_mismatch
                    else -> null
                }
                if (error == null) onConfirm(password)
            }) {
                Text(stringResource(R.string.backup_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.backup_cancel))
            }
        }
    )
}
