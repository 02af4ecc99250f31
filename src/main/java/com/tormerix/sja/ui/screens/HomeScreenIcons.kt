/*
 * Small composables for the home screen: stop and reset icons and the note field's placeholder.
 * Each takes its text from string resources, so it follows the app's localized strings.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tormerix.sja.R
import com.tormerix.sja.ui.theme.textSecondary

/**
 * The content description is what accessibility services read; click handling belongs to the
 * caller.
 */
@Composable
fun HomeScreenStopIcon() {
    Icon(Icons.Default.Stop, contentDescription = stringResource(R.string.home_stop))
}

@Composable
fun HomeScreenResetIcon() {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.home_reset))
}

/** 备注输入框为空时的提示 */
@Composable
fun HomeScreenPlaceholder() {
    Text(stringResource(R.string.home_record_content), color = textSecondary)
}
