/*
 * Renders the home card body inside a caller's ColumnScope: a project dropdown, a note field, a
 * capsule-shaped timer readout and three control buttons. Every displayed value is read from the
 * HomeUiState in stateDelegate, and every user action is forwarded to HomeViewModel (updateNote,
 * startTimer, pauseTimer, stopTimer, resetTimer). The only state kept here is the dropdown's
 * expanded flag. The coroutine scope, context and snackbar host are used only by the stop button,
 * to show its warning from a coroutine.
 */
package com.tormerix.sja.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormerix.sja.R
import com.tormerix.sja.ui.theme.primaryBlue
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.HomeUiState
import com.tormerix.sja.ui.viewmodel.HomeViewModel
import com.tormerix.sja.ui.viewmodel.toTimerString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 首页卡片内容：项目选择、备注、计时器与控制按钮。
 * Column 水平居中、顶部起始，并占满宽度。
 */
@Composable
internal fun ColumnScope.HomeScreenColumnContent(
    viewModel: HomeViewModel,
    stateDelegate: State<HomeUiState>,
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── 项目选择 ──
        val expandedState = remember { mutableStateOf(false) }
        // expanded is a delegate over expandedState. The same MutableState object is handed to
        // ProjectDropdownContent below, so that content shares the flag this box toggles rather
        // than receiving a copy of its value.
        var expanded by expandedState
        // find returns the first active project whose id equals selectedProjectId. It returns null
        // when none matches, for example when activeProjects is empty, and that null is passed on
        // unchanged.
        val selectedProject = stateDelegate.value.activeProjects.find { it.id == stateDelegate.value.selectedProjectId }

        // onExpandedChange ignores the value the menu box requests and simply flips the flag, so
        // every expand or collapse request inverts the current state.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            ProjectDropdownContent(selectedProject, expandedState, stateDelegate, viewModel)
        }

        // The note field below is controlled: each edit goes to viewModel.updateNote, and the
        // field shows whatever note the state holds afterwards. Typed text therefore appears only
        // once the view model updates HomeUiState.
        Spacer(modifier = Modifier.height(16.dp))

        // ── 备注 ──
        OutlinedTextField(
            value = stateDelegate.value.note,
            onValueChange = viewModel::updateNote,
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            readOnly = false,
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
            placeholder = { HomeScreenPlaceholder() },
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = MaterialTheme.colorScheme.outline,
                unfocusedIndicatorColor = MaterialTheme.colorScheme.outline
            )
        )

        Spacer(modifier = Modifier.height(24.dp))

        // ── 胶囊计时器 ──
        Box(
            modifier = Modifier
                .width(280.dp)
                .height(150.dp)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surface)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // The ring is placed first in the Box and the text Column second, so the text draws on
            // top, with both centered. Progress is passed as the constant 1f, so only isRunning
            // varies here.
            TimerRing(progress = 1f, isRunning = stateDelegate.value.isRunning)

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // elapsedSeconds is read from the state on each recomposition, so the readout
                // follows the view model's counter without local bookkeeping.
                Text(
                    text = stateDelegate.value.elapsedSeconds.toTimerString(),
                    style = MaterialTheme.typography.displayLarge.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The status label switches between two string resources on isRunning alone,
                // matching the condition the play/pause button uses.
                Text(
                    text = stringResource(if (stateDelegate.value.isRunning) R.string.home_recording else R.string.home_not_started),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // ── 控制按钮 ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 停止（运行不足 600 秒时只弹出提示）
            IconButton(
                onClick = {
                    if (stateDelegate.value.isRunning) {
                        // 600 seconds is ten minutes. At 599 elapsed seconds the warning is shown
                        // and the timer keeps running; at 600 or more, stopTimer is called.
                        if (stateDelegate.value.elapsedSeconds < 600) {
                            // The snackbar call runs in a launched coroutine because onClick
                            // cannot suspend. The click returns at once and the timer state is
                            // untouched.
                            scope.launch { showTenMinuteWarning(snackbarHostState, context) }
                        } else {
                            viewModel.stopTimer()
                        }
                    } else {
                        // When the timer is not running, stop is forwarded with no time check. For
                        // example, a timer paused at 120 seconds still stops.
                        viewModel.stopTimer()
                    }
                },
                modifier = Modifier.size(48.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
            ) {
                HomeScreenStopIcon()
            }

            // 播放/暂停
            Button(
                onClick = {
                    if (stateDelegate.value.isRunning) viewModel.pauseTimer()
                    else viewModel.startTimer()
                },
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
            ) {
                // The icon receives the State object itself rather than a value read from it.
                PlayPauseIcon(stateDelegate)
            }

            // 重置
            IconButton(
                onClick = viewModel::resetTimer,
                modifier = Modifier.size(48.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
            ) {
                // Reset is forwarded directly, with no running or elapsed-time check, unlike stop.
                HomeScreenResetIcon()
            }
        }
    }
}
