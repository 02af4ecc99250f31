/*
 * Serves time records and turns stored durations into hours for reports. Inserts, edits, deletes
 * and range queries go straight to the helper from TimeMemoDbHelper.getInstance. Totals arrive
 * from it in seconds and pass through toHours, and per-project sums are re-packed into ProjectInfo
 * pairs. Monthly and quarterly series are passed through as the helper returns them.
 */
package com.tormerix.sja.data.repository

import android.content.Context
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.db.getYearEnd
import com.tormerix.sja.data.db.getYearStart
import com.tormerix.sja.data.db.toHours
import com.tormerix.sja.data.model.TimeRecord

class RecordRepository(context: Context) {
    private val db = TimeMemoDbHelper.getInstance(context)

    fun insert(record: TimeRecord): Long = db.insertRecord(record)
    fun update(record: TimeRecord): Int = db.updateRecord(record)
    fun delete(id: Long): Int = db.deleteRecord(id)
    fun getByProject(projectId: Long): List<TimeRecord> = db.getRecordsForProject(projectId)
    fun getBetween(start: Long, end: Long): List<TimeRecord> = db.getRecordsBetween(start, end)

    /**
     * 获取时间段的总工时（小时）
     */
    fun getTotalHoursBetween(start: Long, end: Long): Double {
        val seconds = db.getTotalDurationSecondsBetween(start, end)
        return seconds.toHours()
    }

    /**
     * 获取按项目分组的时长（小时）
     */
    fun getHoursByProjectBetween(start: Long, end: Long): List<Pair<ProjectInfo, Double>> {
        // Keeps only id, name, color and hourlyRate of each returned project, preserving the
        // helper's order and pairing each with its hours.
        return db.getDurationByProjectBetween(start, end).map {
            ProjectInfo(it.first.id, it.first.name, it.first.color, it.first.hourlyRate) to it.second
        }
    }

    /**
     * 获取指定项目在某年各月的工时
     */
    fun getMonthlyHoursForProjectYear(projectId: Long, year: Int): List<Pair<Int, Double>> {
        return db.getMonthlyHoursForProjectYear(projectId, year)
    }

    /**
     * 获取指定项目在某年各季度的工时
     */
    fun getQuarterlyHoursForProjectYear(projectId: Long, year: Int): List<Pair<Int, Double>> {
        return db.getQuarterlyHoursForProjectYear(projectId, year)
    }

    /**
     * 获取某年总工时
     */
    fun getYearTotalHours(year: Int): Double {
        // A year total is the same seconds sum as getTotalHoursBetween, just with bounds from
        // getYearStart and getYearEnd.
        val start = getYearStart(year)
        val end = getYearEnd(year)
        val seconds = db.getTotalDurationSecondsBetween(start, end)
        return seconds.toHours()
    }

    data class ProjectInfo(
        val id: Long,
        val name: String,
        val color: Int,
        val hourlyRate: Double
    )
}
