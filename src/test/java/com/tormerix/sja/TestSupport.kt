package com.tormerix.sja

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository

/** The helper is a process-wide singleton: each test starts on its own fresh database. */
fun freshDb() = TimeMemoDbHelper.resetInstance()

fun app(): Application = ApplicationProvider.getApplicationContext()

fun addProject(name: String, status: String = Project.STATUS_ACTIVE, hourlyRate: Double = 0.0, color: Int = 0): Long =
    ProjectRepository(app()).insert(Project(name = name, status = status, hourlyRate = hourlyRate, color = color))

fun addRecord(projectId: Long, startMillis: Long, seconds: Long, note: String = ""): Long =
    RecordRepository(app()).insert(
        TimeRecord(projectId = projectId, startTime = startMillis, endTime = startMillis + seconds * 1000, durationSeconds = seconds, note = note)
    )
