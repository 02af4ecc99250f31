/*
 * Shows the home_10min_warning text in a snackbar; the call suspends until that snackbar is
 * dismissed.
 */
package com.tormerix.sja.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.tormerix.sja.R

internal suspend fun showTenMinuteWarning(hostState: SnackbarHostState, context: Context) {
    hostState.showSnackbar(context.getString(R.string.home_10min_warning))
}
