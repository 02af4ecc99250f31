/*
 * Draws the header above the project list: a title, a search field, a filter button that opens a
 * status menu, and a summary line. Text edits go to the view model through QueryChangeHandler, and
 * menu picks go through ProjectsDropdownContent. The field's text, the project count and the cost
 * are read back from the UI state. So what the user sees changes only once the view model updates
 * that state.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tormerix.sja.R
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.ui.components.formatCurrency
import com.tormerix.sja.ui.theme.textSecondary
import com.tormerix.sja.ui.viewmodel.ProjectsUiState
import com.tormerix.sja.ui.viewmodel.ProjectsViewModel

/**
 * Keeps the view model for callbacks and a State holder whose value is read during composition.
 * Because of that read, this header recomposes whenever the UI state changes.
 */
internal class ProjectsScreenItem(
    private val viewModel: ProjectsViewModel,
    private val state: State<ProjectsUiState>
) {
    /**
     * Called as the body of a lazy list item, but the scope parameter is never used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = stringResource(R.string.project_management),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field shows state.value.query, not a local copy. A typed character appears only
            // after the view model's state holds it.
            val query = state.value.query
            // The menu's open flag is remembered across recompositions and is local to this item.
            // It starts closed again if the item leaves composition.
            val expanded = remember { mutableStateOf(false) }
            // The change handler is remembered per view model, so recompositions reuse one
            // instance unless the view model itself changes.
            OutlinedTextField(
                value = query,
                onValueChange = remember(viewModel) { QueryChangeHandler(viewModel) },
                modifier = Modifier.weight(1f),
                placeholder = searchPlaceholder(),
                leadingIcon = searchIcon(),
                shape = RoundedCornerShape(12.dp),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = MaterialTheme.colorScheme.outline,
                    unfocusedIndicatorColor = MaterialTheme.colorScheme.outline
                ),
                singleLine = true
            )
            // The Box wraps the button and the menu together, so the DropdownMenu is placed
            // relative to the button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { expanded.value = true }, content = filterIcon())
                // The menu content gets the same flag, so a pick closes the menu, just as a
                // dismiss outside it does.
                DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }, content = ProjectsDropdownContent(viewModel, expanded))
            }
        }
        Spacer(Modifier.height(12.dp))
        // The count is projects.size from the current state. The cost passes through
        // formatCurrency before it fills the second argument of project_summary.
        val summary = stringResource(R.string.project_summary, state.value.projects.size, state.value.totalLaborCost.formatCurrency())
        Text(text = summary, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
    }
}

/** Each change of the search text goes to the view model, which reloads the list. */
internal class QueryChangeHandler(private val viewModel: ProjectsViewModel) : (String) -> Unit {
    /**
     * Forwards the field's full new text unchanged on every edit. Nothing here trims or delays it.
     */
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}

internal fun searchPlaceholder(): @Composable () -> Unit = {
    Text(stringResource(R.string.project_search_placeholder))
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
internal fun searchIcon(): @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

/**
 * This icon is the button's only content, so it carries a spoken label.
 */
internal fun filterIcon(): @Composable () -> Unit = {
    Icon(Icons.Default.FilterList, contentDescription = stringResource(R.string.project_filter))
}

/** The filter menu: "全部" or one Project.STATUS_* value goes to setStatusFilter; a choice closes the menu. */
internal fun ProjectsDropdownContent(
    viewModel: ProjectsViewModel,
    expanded: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    listOf(
        R.string.project_all to "全部",
        R.string.status_active to Project.STATUS_ACTIVE,
        R.string.status_paused to Project.STATUS_PAUSED,
        R.string.status_archived to Project.STATUS_ARCHIVED
    ).forEach { (label, filter) ->
        DropdownMenuItem(
            text = { Text(stringResource(label)) },
            onClick = {
                viewModel.setStatusFilter(filter)
                expanded.value = false
            }
        )
    }
}
