/*
 * Renders a blue text label for the local backup password action, with wording picked from the
 * backup UI state.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tormerix.sja.R
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.viewmodel.BackupUiState

internal class LocalBackupPasswordLabel(private val state: BackupUiState) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A blank password, including one made only of whitespace, counts as unset and shows the
        // set-password text; any other value shows the change-password text.
        val label =
            stringResource(
                if (state.localBackupPassword.isNotBlank()) R.string.backup_change_password
                else R.string.backup_set_password
            )
        Text(label, color = primaryBlue)
    }
}
