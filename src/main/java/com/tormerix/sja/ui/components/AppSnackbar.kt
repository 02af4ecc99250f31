/*
 * Gives callers one shared snackbar style: each message queued on the passed SnackbarHostState is
 * drawn with the default Material 3 Snackbar, and the fixed padding is chained after the caller's
 * own modifier.
 */
package com.tormerix.sja.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 统一的 Snackbar 宿主，水平留 16dp、垂直留 12dp 的边距
 */
@Composable
fun StyledSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    SnackbarHost(
        hostState = hostState,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        snackbar = { data -> Snackbar(snackbarData = data) }
    )
}
