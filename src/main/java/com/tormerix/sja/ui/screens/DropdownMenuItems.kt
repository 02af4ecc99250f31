/*
 * Builds the project dropdown's items from the home state's activeProjects. A tap first selects
 * the project in the view model, then closes the menu by clearing the expanded flag it shares with
 * the anchor.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tormerix.sja.ui.viewmodel.HomeUiState
import com.tormerix.sja.ui.viewmodel.HomeViewModel

/** 进行中的项目逐个列出；选中后关闭菜单 */
@Composable
fun DropdownMenuItems(
    stateDelegate: State<HomeUiState>,
    viewModel: HomeViewModel,
    expandedState: MutableState<Boolean>,
) {
    // Reading the State here makes the items recompose when activeProjects changes. An empty list
    // yields a menu with no items.
    stateDelegate.value.activeProjects.forEach { project ->
        DropdownMenuItem(
            text = { Text(project.name) },
            onClick = {
                viewModel.selectProject(project.id)
                expandedState.value = false
            }
        )
    }
}
