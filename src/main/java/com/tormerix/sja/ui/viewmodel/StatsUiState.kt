/*
 * Holds the statistics screen state as one immutable value: the chosen year, tab, sub-period and
 * day, an optional project id, and the computed totals, comparisons and distributions, with the
 * year and day defaults read from the device clock.
 */
package com.tormerix.sja.ui.viewmodel

import com.tormerix.sja.data.db.getDayStart
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.repository.RecordRepository
import java.util.Calendar

/**
 * The year and day defaults are evaluated each time an instance is built, so copy() keeps the
 * earlier values, while a fresh instance picks up the current date.
 */
data class StatsUiState(
    val selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR),
    val mainTab: StatsMainTab = StatsMainTab.ByTime,
    val subPeriod: SubPeriod = SubPeriod.Day,
    val selectedDate: Long = defaultSelectedDate(),
    val selectedProjectId: Long? = null,
    val projects: List<Project> = emptyList(),
    val summaryWeek: Double = 0.0,
    val summaryMonth: Double = 0.0,
    val summaryTotal: Double = 0.0,
    val projectComparison: List<Pair<RecordRepository.ProjectInfo, Double>> = emptyList(),
    val projectRatio: List<Pair<RecordRepository.ProjectInfo, Double>> = emptyList(),
    val monthlyDistribution: List<Pair<Int, Double>> = emptyList(),
    val quarterlyDistribution: List<Pair<Int, Double>> = emptyList()
)

/** Start of today, in millis. */
fun defaultSelectedDate(): Long = getDayStart(Calendar.getInstance())
