package com.tormerix.sja

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import org.junit.rules.ExternalResource

/**
 * The database helper and AndroidViewModelFactory's instance are process-wide singletons that outlive a
 * test's Application: each test starts on its own fresh database, and its view models get its Application.
 */
fun freshDb() {
    TimeMemoDbHelper.resetInstance()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** freshDb() as a rule: with @get:Rule(order = 0) it runs before the activity rule starts MainActivity. */
class FreshDbRule : ExternalResource() {
    override fun before() = freshDb()
}

fun app(): Application = ApplicationProvider.getApplicationContext()

fun addProject(name: String, status: String = Project.STATUS_ACTIVE, hourlyRate: Double = 0.0, color: Int = 0): Long =
    ProjectRepository(app()).insert(Project(name = name, status = status, hourlyRate = hourlyRate, color = color))

fun addRecord(projectId: Long, startMillis: Long, seconds: Long, note: String = ""): Long =
    RecordRepository(app()).insert(
        TimeRecord(projectId = projectId, startTime = startMillis, endTime = startMillis + seconds * 1000, durationSeconds = seconds, note = note)
    )
