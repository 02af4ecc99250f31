/*
 * Forwards project storage calls to the helper from TimeMemoDbHelper.getInstance and derives two
 * figures on top: total hours, from the project's summed duration in seconds passed through
 * toHours, and labour cost, those hours times the project's hourlyRate.
 */
package com.tormerix.sja.data.repository

import android.content.Context
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.db.toHours
import com.tormerix.sja.data.model.Project

class ProjectRepository(context: Context) {
    private val db = TimeMemoDbHelper.getInstance(context)

    fun getAll(): List<Project> = db.getAllProjects()
    fun search(query: String, statusFilter: String? = null): List<Project> = db.searchProjects(query, statusFilter)
    fun getById(id: Long): Project? = db.getProjectById(id)
    fun insert(project: Project): Long = db.insertProject(project)
    fun update(project: Project): Int = db.updateProject(project)
    fun delete(id: Long): Int = db.deleteProject(id)
    fun deleteByName(name: String): Int = db.deleteProjectByName(name)
    fun existsByName(name: String): Boolean = db.existsProjectByName(name)

    fun updateSortOrder(id: Long, sortOrder: Int): Int = db.updateProjectSortOrder(id, sortOrder)
    /**
     * Each entry is written by its own call and the reported counts are summed; an empty map makes
     * no call and returns 0.
     */
    fun updateSortOrders(orders: Map<Long, Int>): Int {
        var updated = 0
        for ((id, order) in orders) {
            updated += db.updateProjectSortOrder(id, order)
        }
        return updated
    }
    fun getMaxSortOrder(): Int = db.getMaxProjectSortOrder()

    /**
     * 获取项目的总工时（小时）
     */
    fun getTotalHours(projectId: Long): Double {
        val seconds = db.getTotalDurationSecondsForProject(projectId)
        return seconds.toHours()
    }

    /**
     * 获取项目的人工费（总工时 × 时薪）
     */
    fun getLaborCost(projectId: Long): Double {
        // An unknown id returns 0.0 before hours are read; otherwise 2.5 hours at a rate of 40.0
        // gives 100.0.
        val project = db.getProjectById(projectId) ?: return 0.0
        val hours = getTotalHours(projectId)
        return hours * project.hourlyRate
    }
}
