/*
 * Draws the project dropdown's trailing arrow from the expanded flag it shares with the menu.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 项目下拉框尾部箭头，随展开状态翻转 */
@Composable
fun DropdownTrailingContent(expandedState: MutableState<Boolean>) {
    // Reading the flag here redraws the arrow on each open or close.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedState.value)
}
