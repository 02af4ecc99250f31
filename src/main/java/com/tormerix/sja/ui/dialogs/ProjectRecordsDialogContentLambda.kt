/*
 * Keeps one fixed set of project-record dialog arguments in an object that can be called as a
 * function of a Composer and an Int, so every call passes those same values to
 * ProjectRecordsDialogContent.
 */
package com.tormerix.sja.ui.dialogs

import androidx.compose.runtime.Composer
import com.tormerix.sja.data.model.Project

// Holds the captured arguments and re-runs the dialog content with a given composer.
class ProjectRecordsDialogContentLambda(
    val project: Project,
    val records: List<*>,
    val summaries: List<*>,
    val total: Double,
    val onEdit: () -> Unit,
    val onSelect: Function1<*, *>,
    val onDismiss: () -> Unit,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed come from the caller; the eight constructor values stay the same
     * for every call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The eight stored values go in constructor order, with composer and changed last,
        // matching the parameter order of the function below.
        ProjectRecordsDialogContent(
            project,
            records,
            summaries,
            total,
            onEdit,
            onSelect,
            onDismiss,
            count,
            composer,
            changed
        )
    }
}

/**
 * Private, so within this file only invoke above calls it.
 */
private fun ProjectRecordsDialogContent(
    project: Project,
    records: List<*>,
    summaries: List<*>,
    total: Double,
    onEdit: () -> Unit,
    onSelect: Function1<*, *>,
    onDismiss: () -> Unit,
    count: Int,
    composer: Composer,
    changed: Int
) = Unit
