/*
 * The account screen, opened from the Backup screen's login entry. Logged out it shows one of the
 * auth forms (login, register with an e-mail code, reset password) chosen by the view model's
 * authDestination; logged in it shows the account. SMTP settings open in a dialog, and the backup
 * section below manages auto backup and the backup files. View-model messages appear once in a
 * snackbar and are then cleared.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormerix.sja.R
import com.tormerix.sja.data.email.SmtpConfig
import com.tormerix.sja.ui.components.StyledSnackbarHost
import com.tormerix.sja.ui.components.formatBackupTime
import com.tormerix.sja.ui.components.formatDateTime
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.AuthDestination
import com.tormerix.sja.ui.viewmodel.ProfileUiState
import com.tormerix.sja.ui.viewmodel.ProfileViewModel

/**
 * Picks what to show. When logged in it shows the account card, otherwise the form for
 * authDestination; the backup section is always shown. The SMTP dialog hangs on a local flag.
 * getSmtpConfig is called on each recomposition while the dialog is up, but the dialog uses only
 * the value from its first composition.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProfileViewModel = viewModel()
) {
    // Delegated with by, so each read gets the latest state and changes recompose this screen.
    val state by viewModel.uiState.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Plain remember, so an open SMTP dialog closes after a configuration change.
    var showSmtpDialog by remember { mutableStateOf(false) }

    // showSnackbar suspends until the snackbar goes, so clearMessage follows display; a new
    // message restarts the effect.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            snackbar.showSnackbar(message)
            viewModel.clearMessage()
        }
    }

    // innerPadding is applied before verticalScroll, so the Scaffold's insets stay outside the
    // scrolling area.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { StyledSnackbarHost(snackbar) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Back only calls onBack; it resets no view-model or form state.
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.profile_close)
                    )
                }
                Spacer(Modifier.weight(1f))
                // Reachable whether or not the user is logged in.
                TextButton(onClick = { showSmtpDialog = true }) {
                    Text(stringResource(R.string.profile_smtp_settings), color = primaryBlue)
                }
            }

            // isLoggedIn wins; authDestination is ignored while logged in.
            if (state.isLoggedIn) {
                AccountCard(state, onLogout = viewModel::logout)
            } else {
                // Changing destination swaps which form composes, so the old form's remembered
                // fields are dropped. Returning to it starts with empty fields.
                when (state.authDestination) {
                    AuthDestination.LOGIN -> LoginForm(viewModel)
                    AuthDestination.REGISTER -> RegisterForm(viewModel, state)
                    AuthDestination.FORGOT_PASSWORD -> ResetPasswordForm(viewModel, state)
                }
            }

            // Shown in both login states, below whichever card or form is above.
            BackupSection(viewModel, state)
        }
    }

    if (showSmtpDialog) {
        SmtpSettingsDialog(
            initial = viewModel.getSmtpConfig(),
            onDismiss = { showSmtpDialog = false },
            onSave = { config ->
                viewModel.saveSmtpConfig(config)
                showSmtpDialog = false
            }
        )
    }
}

/**
 * Bold title over a grey subtitle, used by the login, register and reset forms.
 */
@Composable
private fun FormTitle(title: String, subtitle: String) {
    Column {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textSecondary)
    }
}

/**
 * Single-line field used by all three forms, CodeFields and the SMTP dialog. Passing
 * KeyboardType.Password both picks the keyboard and masks the text; every other type shows text as
 * typed.
 */
@Composable
private fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = if (keyboardType == KeyboardType.Password) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
    )
}

/** E-mail code row: the code field with its verify button, and the send button above it. */
@Composable
private fun CodeFields(
    verified: Boolean,
    onSend: () -> Unit,
    onVerify: (String) -> Unit
) {
    // The code lives only here and reaches onVerify untrimmed and unchecked, so an empty field
    // passes an empty string.
    var code by remember { mutableStateOf("") }
    // onSend is the caller's lambda and reads the email field at tap time; this row never sees the
    // address.
    OutlinedButton(onClick = onSend, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.profile_send_code))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextInput(
            code, { code = it }, stringResource(R.string.profile_verification_code),
            modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number
        )
        Spacer(Modifier.width(8.dp))
        // Once verified is true, the verify button becomes a label, but the send button stays
        // active.
        if (verified) {
            Text(stringResource(R.string.profile_verified), color = primaryBlue)
        } else {
            // Sends whatever is in the code field at tap time.
            TextButton(onClick = { onVerify(code) }) {
                Text(stringResource(R.string.profile_verify_code))
            }
        }
    }
}

@Composable
private fun LoginForm(viewModel: ProfileViewModel) {
    // Plain remember, so typed values are lost on configuration change or when the destination
    // switches away.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    FormTitle(stringResource(R.string.profile_welcome), stringResource(R.string.profile_tagline))
    TextInput(email, { email = it }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
    TextInput(password, { password = it }, stringResource(R.string.profile_password), keyboardType = KeyboardType.Password)
    // The email is trimmed, but the password is sent as typed, so leading or trailing spaces
    // count.
    Button(
        onClick = { viewModel.login(email.trim(), password) },
        colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.profile_login))
    }
    // Only changes the destination in the view model; the switch of forms happens in
    // ProfileScreen's when.
    TextButton(onClick = { viewModel.setAuthDestination(AuthDestination.FORGOT_PASSWORD) }) {
        Text(stringResource(R.string.profile_forgot_password), color = primaryBlue)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.profile_no_account), color = textSecondary)
        TextButton(onClick = { viewModel.setAuthDestination(AuthDestination.REGISTER) }) {
            Text(stringResource(R.string.profile_register_now), color = primaryBlue)
        }
    }
}

/**
 * Registration: email, then a code sent and verified through CodeFields, then the password twice.
 * registerVerified is passed only to CodeFields for display. The button checks just that both
 * passwords match before calling register.
 */
@Composable
private fun RegisterForm(viewModel: ProfileViewModel, state: ProfileUiState) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set only when the button is pressed, while the red border below updates on each keystroke;
    // the message stays until the next press.
    var mismatch by remember { mutableStateOf(false) }
    FormTitle(stringResource(R.string.profile_register_title), stringResource(R.string.profile_register_subtitle))
    TextInput(email, { email = it }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
    CodeFields(
        verified = state.registerVerified,
        onSend = { viewModel.sendRegisterCode(email.trim()) },
        onVerify = { viewModel.verifyRegisterCode(email.trim(), it) }
    )
    TextInput(password, { password = it }, stringResource(R.string.profile_password), keyboardType = KeyboardType.Password)
    // Example: password "abc" with confirm "ab" marks the field red; an empty confirm never does.
    TextInput(
        confirm, { confirm = it }, stringResource(R.string.profile_confirm_password),
        keyboardType = KeyboardType.Password, isError = confirm.isNotEmpty() && confirm != password
    )
    if (mismatch) Text(stringResource(R.string.backup_password_mismatch), color = MaterialTheme.colorScheme.error)
    // mismatch is assigned first and register runs only if the two fields are equal. Two empty
    // passwords count as equal and go through.
    Button(
        onClick = { mismatch = confirm != password; if (!mismatch) viewModel.register(email.trim(), password) },
        colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.profile_register))
    }
    // Four resource strings joined in this fixed order as plain text, with no links or click
    // handling.
    Text(
        stringResource(R.string.profile_agree_prefix) + stringResource(R.string.profile_terms) +
            stringResource(R.string.profile_and) + stringResource(R.string.profile_privacy),
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.profile_have_account), color = textSecondary)
        TextButton(onClick = { viewModel.setAuthDestination(AuthDestination.LOGIN) }) {
            Text(stringResource(R.string.profile_go_login), color = primaryBlue)
        }
    }
}

/**
 * Same steps as registration, but with the reset calls and resetVerified. Its fields are separate
 * remembered state, so nothing typed in the register form carries over.
 */
@Composable
private fun ResetPasswordForm(viewModel: ProfileViewModel, state: ProfileUiState) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Updated only by the button, like the register form's flag.
    var mismatch by remember { mutableStateOf(false) }
    FormTitle(
        stringResource(R.string.profile_reset_password_title),
        stringResource(R.string.profile_reset_password_subtitle)
    )
    TextInput(email, { email = it }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
    CodeFields(
        verified = state.resetVerified,
        onSend = { viewModel.sendResetCode(email.trim()) },
        onVerify = { viewModel.verifyResetCode(email.trim(), it) }
    )
    TextInput(password, { password = it }, stringResource(R.string.profile_new_password), keyboardType = KeyboardType.Password)
    TextInput(
        confirm, { confirm = it }, stringResource(R.string.profile_confirm_new_password),
        keyboardType = KeyboardType.Password, isError = confirm.isNotEmpty() && confirm != password
    )
    if (mismatch) Text(stringResource(R.string.backup_password_mismatch), color = MaterialTheme.colorScheme.error)
    // As in registration, resetPassword runs only when confirm equals password, including when
    // both are empty.
    Button(
        onClick = { mismatch = confirm != password; if (!mismatch) viewModel.resetPassword(email.trim(), password) },
        colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.profile_reset_password))
    }
    TextButton(onClick = { viewModel.setAuthDestination(AuthDestination.LOGIN) }) {
        Text(stringResource(R.string.profile_back_to_login), color = primaryBlue)
    }
}

/**
 * Shows nickname and account exactly as the state holds them. Logout goes straight to the callback
 * with no confirmation.
 */
@Composable
private fun AccountCard(state: ProfileUiState, onLogout: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.nickname, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(state.account, color = textSecondary)
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profile_logout))
            }
        }
    }
}

/**
 * Reads every backup figure from state and sends each action to the view model. The list, size and
 * count change only when the view model publishes new state.
 */
@Composable
private fun BackupSection(viewModel: ProfileViewModel, state: ProfileUiState) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.profile_backup_mgmt_title), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.profile_auto_backup), fontWeight = FontWeight.Medium)
                    Text(
                        stringResource(R.string.profile_auto_backup_desc),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A controlled switch: it flips only after setAutoBackup leads to a new autoBackup
                // value in state.
                Switch(checked = state.autoBackup, onCheckedChange = viewModel::setAutoBackup)
            }
            // Zero or a negative lastBackupTime shows the not-backed-up text; any positive value
            // goes through formatBackupTime.
            Text(
                if (state.lastBackupTime > 0) {
                    stringResource(R.string.profile_last_backup, state.lastBackupTime.formatBackupTime())
                } else {
                    stringResource(R.string.profile_not_backed_up)
                },
                color = textSecondary
            )
            Row {
                // Size and count are format arguments; their number formatting comes from the
                // resources.
                Text(stringResource(R.string.profile_backup_size, state.backupSizeMb), color = textSecondary)
                Spacer(Modifier.weight(1f))
                Text(stringResource(R.string.profile_files_count, state.fileCount), color = textSecondary)
            }
            // Always enabled, so each tap calls backupNow again.
            Button(
                onClick = viewModel::backupNow,
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.profile_backup_now))
            }
            Text(stringResource(R.string.profile_backup_file_mgmt), fontWeight = FontWeight.Medium)
            // An empty list shows only the placeholder, since the forEach below then draws
            // nothing.
            if (state.backups.isEmpty()) {
                Text(stringResource(R.string.profile_no_backup_files), color = textSecondary)
            }
            state.backups.forEach { backup ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(backup.name, style = MaterialTheme.typography.bodyMedium)
                        Text(backup.createdAt.formatDateTime(), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Passes the whole backup entry rather than an id, with no confirmation step
                    // before the call.
                    IconButton(onClick = { viewModel.deleteBackup(backup) }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.profile_delete_backup))
                    }
                }
            }
        }
    }
}

/**
 * Edits local copies of the SMTP settings, seeded from initial once. Later changes to initial do
 * not reach an open dialog. Nothing is saved until the save button builds a new SmtpConfig;
 * dismissing drops every edit.
 */
@Composable
private fun SmtpSettingsDialog(
    initial: SmtpConfig,
    onDismiss: () -> Unit,
    onSave: (SmtpConfig) -> Unit
) {
    var host by remember { mutableStateOf(initial.host) }
    // The port is edited as text. On save it is trimmed and parsed, so " 587 " becomes 587, while
    // a blank or non-numeric value such as "abc" becomes 0.
    var port by remember { mutableStateOf(initial.port.toString()) }
    var username by remember { mutableStateOf(initial.username) }
    // Unlike the other fields, the password is not trimmed on save, so leading or trailing spaces
    // are kept.
    var password by remember { mutableStateOf(initial.password) }
    var from by remember { mutableStateOf(initial.from) }
    // Back or an outside tap calls onDismiss, like the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_smtp_title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                TextInput(host, { host = it }, stringResource(R.string.profile_smtp_host))
                TextInput(port, { port = it }, stringResource(R.string.profile_smtp_port), keyboardType = KeyboardType.Number)
                TextInput(username, { username = it }, stringResource(R.string.profile_smtp_username))
                TextInput(password, { password = it }, stringResource(R.string.profile_smtp_password), keyboardType = KeyboardType.Password)
                TextInput(from, { from = it }, stringResource(R.string.profile_smtp_from), keyboardType = KeyboardType.Email)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(SmtpConfig(host.trim(), port.trim().toIntOrNull() ?: 0, username.trim(), password, from.trim()))
            }) {
                Text(stringResource(R.string.profile_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.profile_cancel))
            }
        }
    )
}
