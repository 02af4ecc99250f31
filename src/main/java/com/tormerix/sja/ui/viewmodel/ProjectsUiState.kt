/*
 * Holds one read-only snapshot of the projects screen: the list, its search and status filter,
 * cost totals, and the project or record chosen.
 */
package com.tormerix.sja.ui.viewmodel

import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord

/**
 * Defaults to filtering by Project.STATUS_ACTIVE with no query; projectStats maps Long keys to
 * pairs of Doubles.
 */
data class ProjectsUiState(
    val projects: List<Project> = emptyList(),
    val query: String = "",
    val statusFilter: String = Project.STATUS_ACTIVE,
    val totalLaborCost: Double = 0.0,
    val projectStats: Map<Long, Pair<Double, Double>> = emptyMap(),
    val selectedProjectForDetail: Project? = null,
    val selectedProjectRecords: List<TimeRecord> = emptyList(),
    val selectedProjectTotalHours: Double = 0.0,
    val editingRecord: TimeRecord? = null,
    val message: String? = null,
)
