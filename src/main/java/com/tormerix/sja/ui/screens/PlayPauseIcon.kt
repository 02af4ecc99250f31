/*
 * Draws a 32 dp icon that shows Pause while the home state is running and PlayArrow otherwise.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import com.tormerix.sja.R
import com.tormerix.sja.ui.viewmodel.HomeUiState

@Composable
fun RowScope.PlayPauseIcon(
    stateDelegate: State<HomeUiState>,
) {
    // The image and the content description both read isRunning from the same state value. They
    // therefore switch together, and any change to that state recomposes the icon.
    Icon(
        imageVector = if (stateDelegate.value.isRunning) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = stringResource(
            if (stateDelegate.value.isRunning) R.string.home_pause else R.string.home_start
        ),
        modifier = Modifier.size(32.dp),
    )
}
