package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.viewmodel.HomeUiState
import com.tormerix.sja.ui.viewmodel.HomeViewModel

/**
 * Extension on ExposedDropdownMenuBoxScope so that menuAnchor and ExposedDropdownMenu can be used.
 * The expanded state is passed in, so it is shared with the caller.
 */
@Composable
fun ExposedDropdownMenuBoxScope.ProjectDropdownContent(
    selectedProject: Project?,
    expandedState: MutableState<Boolean>,
    stateDelegate: State<HomeUiState>,
    viewModel: HomeViewModel,
) {
    // Read-only field that acts as the anchor of the project dropdown
    OutlinedTextField(
        value = selectedProject?.name ?: stringResource(R.string.home_select_project),
        onValueChange = { },
        readOnly = true,
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth()
            .heightIn(min = 60.dp),
        shape = RoundedCornerShape(12.dp),
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            fontSize = 16.sp,
        ),
        trailingIcon = { DropdownTrailingContent(expandedState) },
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = MaterialTheme.colorScheme.outline,
            unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
        ),
    )
    // Reading expandedState here makes this composable recompose whenever the menu opens or
    // closes. This function only ever sets expandedState to false, on dismiss. Opening the menu
    // is left to the enclosing box.
    ExposedDropdownMenu(
        expanded = expandedState.value,
        onDismissRequest = { expandedState.value = false },
    ) {
        DropdownMenuItems(stateDelegate, viewModel, expandedState)
    }
}
