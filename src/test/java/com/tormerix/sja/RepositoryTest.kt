/*
 * Tests the repositories and the database helper directly, without UI, and every test starts from
 * a new database through freshDb. Timestamps are fixed offsets from getYearStart(2025), so hour
 * totals, day windows and month and quarter buckets can be worked out by hand. The tests cover
 * project and record CRUD with their statistics, messages and accounts, the seeded welcome
 * message, the upgrade of legacy password hashes on login, and opening a version-1 database.
 */
package com.tormerix.sja

import android.database.sqlite.SQLiteDatabase
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.db.getYearStart
import com.tormerix.sja.data.model.Message
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.User
import com.tormerix.sja.data.repository.MessageRepository
import com.tormerix.sja.data.repository.ProjectRepository
import com.tormerix.sja.data.repository.RecordRepository
import com.tormerix.sja.data.repository.UserRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L
    /**
     * 14 days and 12 hours after the year start is noon on 15 January, far from any day or month
     * edge.
     */
    private val jan15 = getYearStart(2025) + 14 * day + 12 * 3_600_000L   // noon, mid-month
    /**
     * 120 days on (16 + 28 + 31 + 30 + 15, with 2025 not a leap year) lands on noon, 15 May.
     */
    private val may15 = jan15 + 120 * day

    /**
     * Each test starts from a new database.
     */
    @Before fun setUp() = freshDb()

    @Test
    fun projectsRecordsAndStats() {
        val projects = ProjectRepository(app())
        val records = RecordRepository(app())
        val a = addProject("Alpha", hourlyRate = 40.0)
        val b = addProject("Beta", status = Project.STATUS_PAUSED)
        addRecord(a, jan15, 5400)
        addRecord(a, may15, 3600)
        val bRecord = addRecord(b, jan15 + 1000, 7200)

        // An empty query matches every name, so only the status filter narrows the result to Beta.
        assertEquals(listOf("Beta"), projects.search("", Project.STATUS_PAUSED).map { it.name })
        // The spaces around the query and its lower-case letters still find "Alpha".
        assertEquals(listOf("Alpha"), projects.search(" alp ", "全部").map { it.name })
        assertTrue(projects.existsByName("Alpha"))
        projects.update(projects.getById(a)!!.copy(manager = "王"))
        assertEquals("王", projects.getById(a)!!.manager)
        // 5400 s + 3600 s = 2.5 h, and 2.5 h at rate 40 gives a labour cost of 100.
        assertEquals(2.5, projects.getTotalHours(a), 1e-9)
        assertEquals(100.0, projects.getLaborCost(a), 1e-9)

        // The window [jan15, jan15 + day) holds Alpha's 1.5 h and Beta's 2.0 h; the May record
        // falls outside it.
        assertEquals(3.5, records.getTotalHoursBetween(jan15, jan15 + day), 1e-9)
        // Ordered by hours, largest first: Beta's 2.0 before Alpha's 1.5.
        assertEquals(listOf("Beta" to 2.0, "Alpha" to 1.5),
            records.getHoursByProjectBetween(jan15, jan15 + day).map { it.first.name to it.second })
        // Always 12 entries with the months in order, so index 0 is January and index 4 is May.
        val monthly = records.getMonthlyHoursForProjectYear(a, 2025)
        assertEquals(12, monthly.size)
        assertEquals(1.5, monthly[0].second, 1e-9)
        assertEquals(1.0, monthly[4].second, 1e-9)
        // Only quarters with hours are listed: Q1 has 1.5 and Q2 has 1.0.
        assertEquals(listOf(1 to 1.5, 2 to 1.0), records.getQuarterlyHoursForProjectYear(a, 2025))
        // All projects together: 1.5 + 1.0 + 2.0 = 4.5.
        assertEquals(4.5, records.getYearTotalHours(2025), 1e-9)

        records.update(records.getByProject(b).single().copy(durationSeconds = 3600, note = "改"))
        assertEquals("改", records.getByProject(b).single().note)
        records.delete(bRecord)
        assertTrue(records.getByProject(b).isEmpty())
        // deleting a project takes its records with it
        projects.delete(a)
        // After deleting Alpha, the year total is 0: its records went with it, and Beta's only
        // record was already deleted.
        assertNull(projects.getById(a))
        assertEquals(0.0, records.getYearTotalHours(2025), 1e-9)
    }

    @Test
    fun messagesAndUsers() {
        val messages = MessageRepository(app())
        val seeded = messages.getAll()
        val id = messages.insert(Message(title = "提醒"))
        messages.insert(Message(title = "系统"))
        // This needs the seeded messages to be unread too; newDatabaseHoldsOneUnreadWelcomeMessage
        // shows that they are.
        assertEquals(seeded.size + 2, messages.getUnreadCount())
        messages.markAsRead(id)
        assertEquals(seeded.size + 1, messages.getUnreadCount())
        messages.delete(id)
        // Subtracting the seeded list leaves only what this test inserted and did not delete.
        assertEquals(listOf("系统"), (messages.getAll() - seeded).map { it.title })

        val users = UserRepository(app())
        assertTrue(users.register("a@b.com", "secret1"))
        // A second register with the same account returns false.
        assertFalse(users.register("a@b.com", "other12"))
        assertNotNull(users.login("a@b.com", "secret1"))
        assertNull(users.login("a@b.com", "wrong12"))
    }

    @Test
    fun newDatabaseHoldsOneUnreadWelcomeMessage() {
        // single() fails unless a new database holds exactly one message.
        val welcome = MessageRepository(app()).getAll().single()
        assertEquals(Message.TYPE_SYSTEM to false, welcome.type to welcome.isRead)
        assertTrue(welcome.title.isNotBlank() && welcome.content.isNotBlank())
    }

    @Test
    fun legacyPasswordHashIsUpgradedOnLogin() {
        // Builds a hash in the old format from the reversed password and a fixed suffix.
        val legacy = ("secret1".reversed() + "#salt#").hashCode().toString()
        // Inserting through the helper skips register, so the old-format hash is stored as it is.
        TimeMemoDbHelper.getInstance(app()).insertUser(User(account = "old@b.com", passwordHash = legacy))
        val users = UserRepository(app())
        assertNotNull(users.login("old@b.com", "secret1"))
        // The first successful login rewrites the stored hash in the pbkdf2 format, and the second
        // login must verify against the new hash.
        assertTrue(users.getUserByAccount("old@b.com")!!.passwordHash.startsWith("pbkdf2_sha1$"))
        assertNotNull(users.login("old@b.com", "secret1"))
    }

    @Test
    fun versionOneDatabaseIsUpgradedToFour() {
        val path = File(TimeMemoDbHelper.getDatabasePath(app()))
        // The database directory may not exist until the helper first opens it.
        path.parentFile!!.mkdirs()
        // use closes the file, so the helper later reopens it and reads version 1.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE projects (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, description TEXT, manager TEXT, hourly_rate REAL DEFAULT 0, status TEXT DEFAULT '进行中', color INTEGER DEFAULT 0, created_at INTEGER, updated_at INTEGER)")
            db.execSQL("CREATE TABLE time_records (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER NOT NULL, start_time INTEGER, end_time INTEGER, duration_seconds INTEGER DEFAULT 0, note TEXT, created_at INTEGER)")
            db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT UNIQUE NOT NULL, password_hash TEXT, nickname TEXT, created_at INTEGER)")
            db.execSQL("INSERT INTO projects (name, created_at, updated_at) VALUES ('Old', 1000, 1000), ('New', 2000, 2000)")
            db.execSQL("INSERT INTO time_records (project_id, start_time, duration_seconds) VALUES (1, $jan15, 3600)")
            // Sets SQLite's user_version; the helper compares it with its own version to decide to
            // upgrade.
            db.version = 1
        }
        val projects = ProjectRepository(app())
        // After the upgrade, New has sortOrder 2 and Old has 1, and getAll lists the newer project
        // first.
        assertEquals(listOf("New" to 2, "Old" to 1), projects.getAll().map { it.name to it.sortOrder })
        assertEquals(1.0, projects.getTotalHours(1), 1e-9)
        // The amount field can be written and read back on the upgraded projects table.
        projects.update(projects.getById(1)!!.copy(amount = 500.0))
        assertEquals(500.0, projects.getById(1)!!.amount, 1e-9)
        // A positive id shows the messages table is usable after the upgrade, although the
        // version-1 schema did not create one.
        assertTrue(MessageRepository(app()).insert(Message(title = "升级")) > 0)
        assertEquals(4, TimeMemoDbHelper.getInstance(app()).readableDatabase.version)
    }
}
