/*
 * Stores projects, time records, users and messages in one local SQLite database and answers the
 * app's reads, writes and chart totals against it. A single helper per process is obtained through
 * getInstance, and every method opens the readable or writable database on demand through
 * SQLiteOpenHelper. onCreate builds the current schema on a fresh install, while onUpgrade walks
 * older databases forward one version step at a time, so the two must stay in agreement. Each
 * query maps its rows back into model objects through a private fromCursor function per table,
 * looking columns up by name. Time values are stored as epoch milliseconds, durations as seconds,
 * and hour figures are produced by dividing seconds by 3600.0.
 */
package com.tormerix.sja.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tormerix.sja.data.model.Message
import com.tormerix.sja.data.model.Project
import com.tormerix.sja.data.model.TimeRecord
import com.tormerix.sja.data.model.User
import java.util.Calendar

/**
 * The private constructor means instances come only from getInstance. Passing applicationContext
 * to the superclass keeps the helper tied to the application rather than to whatever context the
 * caller supplied.
 */
class TimeMemoDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(
        context.applicationContext,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

    companion object {
        private const val DATABASE_NAME = "timememo.db"
        private const val DATABASE_VERSION = 4

        /**
         * Volatile makes the write inside the synchronized block visible to the unlocked first
         * read in getInstance on other threads.
         */
        @Volatile
        private var instance: TimeMemoDbHelper? = null

        /**
         * Uses double-checked locking: the fast path returns an existing instance without locking,
         * and the second check inside the lock stops two racing threads from each building a
         * helper.
         */
        fun getInstance(context: Context): TimeMemoDbHelper {
            return instance ?: synchronized(this) {
                instance ?: TimeMemoDbHelper(context).also { instance = it }
            }
        }

        /**
         * Resolves the file path from the database name alone, without opening or creating the
         * database.
         */
        fun getDatabasePath(context: Context): String {
            return context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
        }

        /**
         * 重置数据库实例，强制在下次访问时重新初始化
         */
        fun resetInstance() {
            // Closing releases the open connections, and clearing the field makes the next
            // getInstance build a fresh helper.
            instance?.close()
            instance = null
        }
    }

    /**
     * Runs only when no database file exists, so this schema must already include every column and
     * table that the upgrade steps add (amount, sort_order, messages).
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS projects (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                description TEXT,
                manager TEXT,
                hourly_rate REAL DEFAULT 0,
                amount REAL DEFAULT 0,
                status TEXT DEFAULT '进行中',
                color INTEGER DEFAULT 0,
                created_at INTEGER,
                updated_at INTEGER,
                sort_order INTEGER DEFAULT 0
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS time_records (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                project_id INTEGER NOT NULL,
                start_time INTEGER,
                end_time INTEGER,
                duration_seconds INTEGER DEFAULT 0,
                note TEXT,
                created_at INTEGER,
                FOREIGN KEY (project_id) REFERENCES projects(id) ON DELETE CASCADE
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS users (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                account TEXT UNIQUE NOT NULL,
                password_hash TEXT,
                nickname TEXT,
                created_at INTEGER
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                content TEXT,
                type TEXT DEFAULT 'system',
                is_read INTEGER DEFAULT 0,
                created_at INTEGER
            )
        """.trimIndent())

        // The project_id and start_time indexes serve the per-project and date-range filters used
        // by the record and chart queries below.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_records_project ON time_records(project_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_records_start ON time_records(start_time)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_read ON messages(is_read)")

        // The welcome message is inserted only on a fresh install; a database that gains the
        // messages table through onUpgrade does not get it.
        seedData(db)
    }

    /**
     * Every step whose version is above oldVersion runs in order, so a version 2 database runs the
     * version 3 and version 4 steps in turn.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 版本2：添加项目金额字段
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE projects ADD COLUMN amount REAL DEFAULT 0")
        }
        // 版本3：添加消息表
        if (oldVersion < 3) {
            // Same definition as in onCreate, so upgraded and freshly created databases end up
            // with an identical messages table.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS messages (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    title TEXT NOT NULL,
                    content TEXT,
                    type TEXT DEFAULT 'system',
                    is_read INTEGER DEFAULT 0,
                    created_at INTEGER
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_read ON messages(is_read)")
        }
        // 版本 4：为 projects 表添加 sort_order 字段，用于最新项目置顶
        if (oldVersion < 4) {
            // Existing rows get the column default of 0 before the loop below replaces it.
            db.execSQL("ALTER TABLE projects ADD COLUMN sort_order INTEGER DEFAULT 0")
            // 为现有项目设置递减的 sort_order，保持 created_at DESC 顺序
            val cursor = db.query("projects", arrayOf("id"), null, null, null, null, "created_at DESC")
            cursor.use { c ->
                var order = c.count
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("id"))
                    db.update("projects", ContentValues().apply { put("sort_order", order) }, "id = ?", arrayOf(id.toString()))
                    order--
                }
            }
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // Runs on every connection before use. SQLite keeps foreign keys off unless they are
        // enabled, and without this the ON DELETE CASCADE on time_records would not fire.
        db.setForeignKeyConstraintsEnabled(true)
    }

    // ---------- 项目 ----------
    fun insertProject(project: Project): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("name", project.name)
            put("description", project.description)
            put("manager", project.manager)
            put("hourly_rate", project.hourlyRate)
            put("amount", project.amount)
            put("status", project.status)
            put("color", project.color)
            put("created_at", project.createdAt)
            put("updated_at", project.updatedAt)
            put("sort_order", project.sortOrder)
        }
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert("projects", null, values)
    }

    fun updateProject(project: Project): Int {
        val db = writableDatabase
        // created_at and sort_order are left out, so an edit keeps the original creation time and
        // list position; sort_order changes only through updateProjectSortOrder.
        val values = ContentValues().apply {
            put("name", project.name)
            put("description", project.description)
            put("manager", project.manager)
            put("hourly_rate", project.hourlyRate)
            put("amount", project.amount)
            put("status", project.status)
            put("color", project.color)
            // The stored update time is always the current clock, whatever project.updatedAt
            // holds.
            put("updated_at", System.currentTimeMillis())
        }
        return db.update("projects", values, "id = ?", arrayOf(project.id.toString()))
    }

    fun deleteProject(id: Long): Int {
        val db = writableDatabase
        // With foreign keys enabled in onConfigure, this also deletes every time record of the
        // project.
        return db.delete("projects", "id = ?", arrayOf(id.toString()))
    }

    fun deleteProjectByName(name: String): Int {
        val db = writableDatabase
        // Names have no unique constraint, so every project with this exact name is deleted and
        // the count can exceed one.
        return db.delete("projects", "name = ?", arrayOf(name))
    }

    fun updateProjectSortOrder(id: Long, sortOrder: Int): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("sort_order", sortOrder)
        }
        return db.update("projects", values, "id = ?", arrayOf(id.toString()))
    }

    fun getMaxProjectSortOrder(): Int {
        val db = readableDatabase
        // An aggregate with no GROUP BY returns one row even when the table is empty, so
        // moveToFirst succeeds whenever the query runs.
        val cursor = db.query("projects", arrayOf("MAX(sort_order) as max_order"), null, null, null, null, null)
        cursor.use {
            if (it.moveToFirst()) {
                return it.getInt(it.getColumnIndexOrThrow("max_order"))
            }
        }
        return 0
    }

    fun existsProjectByName(name: String): Boolean {
        val db = readableDatabase
        val cursor = db.query("projects", arrayOf("id"), "name = ?", arrayOf(name), null, null, null)
        // True as soon as one row matches; the match is exact and case-sensitive under SQLite's
        // default collation.
        cursor.use { return it.moveToFirst() }
    }

    fun getProjectById(id: Long): Project? {
        val db = readableDatabase
        // A null column list selects every column, which projectFromCursor requires.
        val cursor = db.query("projects", null, "id = ?", arrayOf(id.toString()), null, null, null)
        cursor.use { c ->
            if (c.moveToFirst()) return projectFromCursor(c)
        }
        return null
    }

    fun getAllProjects(): List<Project> = queryProjects(null, null)

    fun searchProjects(query: String, statusFilter: String? = null): List<Project> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // A blank query adds no text filter. Otherwise it is trimmed and wrapped in %, so " ab "
        // becomes "%ab%" and is bound once per placeholder. Any % or _ typed by the user also acts
        // as a LIKE wildcard.
        if (query.isNotBlank()) {
            where.add("(name LIKE ? OR description LIKE ? OR manager LIKE ?)")
            val like = "%${query.trim()}%"
            args.add(like); args.add(like); args.add(like)
        }
        // "全部" is treated the same as no status filter.
        if (!statusFilter.isNullOrBlank() && statusFilter != "全部") {
            where.add("status = ?")
            args.add(statusFilter)
        }
        // With neither filter, selection is null and the args array is empty, so every project is
        // returned.
        val selection = where.joinToString(" AND ").takeIf { it.isNotEmpty() }
        return queryProjects(selection, args.toTypedArray())
    }

    private fun queryProjects(selection: String?, selectionArgs: Array<String>?): List<Project> {
        val list = mutableListOf<Project>()
        // 按 sort_order DESC 排序（最新项目置顶），同 sort_order 时按 created_at DESC
        val orderBy = "sort_order DESC, created_at DESC"
        val db = readableDatabase
        val cursor = db.query("projects", null, selection, selectionArgs, null, null, orderBy)
        cursor.use { c ->
            while (c.moveToNext()) list.add(projectFromCursor(c))
        }
        return list
    }

    /**
     * Columns are found by name, so this also works on the wider p.* plus total_seconds rows of
     * the join query. NULL text columns become "" and a NULL status becomes Project.STATUS_ACTIVE.
     */
    private fun projectFromCursor(c: Cursor) = Project(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        name = c.getString(c.getColumnIndexOrThrow("name")) ?: "",
        description = c.getString(c.getColumnIndexOrThrow("description")) ?: "",
        manager = c.getString(c.getColumnIndexOrThrow("manager")) ?: "",
        hourlyRate = c.getDouble(c.getColumnIndexOrThrow("hourly_rate")),
        amount = c.getDouble(c.getColumnIndexOrThrow("amount")),
        status = c.getString(c.getColumnIndexOrThrow("status")) ?: Project.STATUS_ACTIVE,
        color = c.getInt(c.getColumnIndexOrThrow("color")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
        sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"))
    )

    fun getTotalDurationSecondsForProject(projectId: Long): Long {
        val db = readableDatabase
        // COALESCE turns the NULL that SUM gives over zero rows into 0, so a project without
        // records yields 0 rather than NULL.
        val sql = "SELECT COALESCE(SUM(duration_seconds),0) FROM time_records WHERE project_id = ?"
        val c = db.rawQuery(sql, arrayOf(projectId.toString()))
        c.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return 0L
    }

    fun getTotalDurationSecondsBetween(start: Long, end: Long): Long {
        val db = readableDatabase
        // The range is half-open on start_time: a record starting exactly at end belongs to the
        // next range, and one that started earlier is excluded even if it runs into the range.
        val sql = "SELECT COALESCE(SUM(duration_seconds),0) FROM time_records WHERE start_time >= ? AND start_time < ?"
        val c = db.rawQuery(sql, arrayOf(start.toString(), end.toString()))
        c.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return 0L
    }

    fun getDurationByProjectBetween(start: Long, end: Long): List<Pair<Project, Double>> {
        // The time conditions sit in the ON clause rather than in WHERE, so projects without
        // records in the range still appear once with 0 seconds instead of being dropped by the
        // LEFT JOIN.
        val sql = """
            SELECT p.*, COALESCE(SUM(r.duration_seconds),0) AS total_seconds
            FROM projects p
            LEFT JOIN time_records r ON p.id = r.project_id
                AND r.start_time >= ? AND r.start_time < ?
            GROUP BY p.id
            ORDER BY total_seconds DESC
        """.trimIndent()
        val db = readableDatabase
        val cursor = db.rawQuery(sql, arrayOf(start.toString(), end.toString()))
        val result = mutableListOf<Pair<Project, Double>>()
        cursor.use {
            while (it.moveToNext()) {
                val project = projectFromCursor(it)
                val seconds = it.getLong(it.getColumnIndexOrThrow("total_seconds"))
                // Seconds become fractional hours, so 5400 seconds becomes 1.5.
                result.add(project to (seconds / 3600.0))
            }
        }
        return result
    }

    // ---------- 时间记录 ----------
    fun insertRecord(record: TimeRecord): Long {
        // The insert returns the new row id, or -1 if it fails, for example when project_id names
        // no existing project while foreign keys are enforced.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("project_id", record.projectId)
            put("start_time", record.startTime)
            put("end_time", record.endTime)
            put("duration_seconds", record.durationSeconds)
            put("note", record.note)
            put("created_at", record.createdAt)
        }
        return db.insert("time_records", null, values)
    }

    fun updateRecord(record: TimeRecord): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            // created_at is not written, so the record keeps its original creation time.
            put("project_id", record.projectId)
            put("start_time", record.startTime)
            put("end_time", record.endTime)
            put("duration_seconds", record.durationSeconds)
            put("note", record.note)
        }
        return db.update("time_records", values, "id = ?", arrayOf(record.id.toString()))
    }

    fun deleteRecord(id: Long): Int {
        val db = writableDatabase
        return db.delete("time_records", "id = ?", arrayOf(id.toString()))
    }

    fun getRecordsForProject(projectId: Long): List<TimeRecord> {
        val list = mutableListOf<TimeRecord>()
        val db = readableDatabase
        // Ordered newest first by start time.
        val cursor = db.query("time_records", null, "project_id = ?", arrayOf(projectId.toString()), null, null, "start_time DESC")
        cursor.use { c ->
            while (c.moveToNext()) list.add(recordFromCursor(c))
        }
        return list
    }

    fun getRecordsBetween(start: Long, end: Long): List<TimeRecord> {
        val list = mutableListOf<TimeRecord>()
        val db = readableDatabase
        // Uses the same half-open start_time range as getTotalDurationSecondsBetween.
        val cursor = db.query(
            "time_records", null,
            "start_time >= ? AND start_time < ?", arrayOf(start.toString(), end.toString()),
            null, null, "start_time DESC"
        )
        cursor.use { c ->
            while (c.moveToNext()) list.add(recordFromCursor(c))
        }
        return list
    }

    /**
     * A NULL end_time reads as 0, and takeIf turns that or any negative value into null.
     */
    private fun recordFromCursor(c: Cursor) = TimeRecord(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        projectId = c.getLong(c.getColumnIndexOrThrow("project_id")),
        startTime = c.getLong(c.getColumnIndexOrThrow("start_time")),
        endTime = c.getLong(c.getColumnIndexOrThrow("end_time")).takeIf { it > 0 },
        durationSeconds = c.getLong(c.getColumnIndexOrThrow("duration_seconds")),
        note = c.getString(c.getColumnIndexOrThrow("note")) ?: "",
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
    )

    // ---------- 图表查询 ----------
    fun getMonthlyHoursForProjectYear(projectId: Long, year: Int): List<Pair<Int, Double>> {
        val db = readableDatabase
        // Pre-filled with all twelve months at 0.0, so months without records still appear and the
        // result always has twelve entries.
        val result = MutableList(12) { month -> (month + 1) to 0.0 }
        // strftime with 'unixepoch' reads seconds, hence the division of the millisecond
        // start_time by 1000. Month and year are taken in UTC, not device local time.
        val sql = """
            SELECT CAST(strftime('%m', start_time / 1000, 'unixepoch') AS INTEGER) AS month,
                   COALESCE(SUM(duration_seconds),0) AS total_seconds
            FROM time_records
            WHERE project_id = ?
              AND CAST(strftime('%Y', start_time / 1000, 'unixepoch') AS INTEGER) = ?
            GROUP BY month
            ORDER BY month
        """.trimIndent()
        val cursor = db.rawQuery(sql, arrayOf(projectId.toString(), year.toString()))
        cursor.use {
            while (it.moveToNext()) {
                val month = it.getInt(0)
                val hours = it.getLong(1) / 3600.0
                // Month numbers run 1 to 12, so month - 1 is the list index.
                result[month - 1] = month to hours
            }
        }
        return result
    }

    fun getQuarterlyHoursForProjectYear(projectId: Long, year: Int): List<Pair<Int, Double>> {
        val db = readableDatabase
        // Integer division maps months to quarters: month 5 gives (5 - 1) / 3 + 1 = 2, and month
        // 12 gives 4.
        val sql = """
            SELECT ((CAST(strftime('%m', start_time / 1000, 'unixepoch') AS INTEGER) - 1) / 3) + 1 AS quarter,
                   COALESCE(SUM(duration_seconds),0) AS total_seconds
            FROM time_records
            WHERE project_id = ?
              AND CAST(strftime('%Y', start_time / 1000, 'unixepoch') AS INTEGER) = ?
            GROUP BY quarter
            ORDER BY quarter
        """.trimIndent()
        val cursor = db.rawQuery(sql, arrayOf(projectId.toString(), year.toString()))
        // Unlike the monthly query, this list is not pre-filled, so it holds only quarters that
        // have records and may be empty.
        val result = mutableListOf<Pair<Int, Double>>()
        cursor.use {
            while (it.moveToNext()) {
                val quarter = it.getInt(0)
                val hours = it.getLong(1) / 3600.0
                result.add(quarter to hours)
            }
        }
        return result
    }

    private fun getDaysInMonth(year: Int, month: Int): Int {
        val cal = Calendar.getInstance()
        // Calendar months are 0-based, so the 1-based month is shifted before use. Setting day 1
        // avoids rolling into the next month.
        cal.set(year, month - 1, 1)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    // ========== 用户管理 ==========
    fun insertUser(user: User): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("account", user.account)
            put("password_hash", user.passwordHash)
            put("nickname", user.nickname)
            put("created_at", user.createdAt)
        }
        // account is UNIQUE, so a duplicate account makes the insert fail and return -1.
        return db.insert("users", null, values)
    }

    fun getUserByAccount(account: String): User? {
        val db = readableDatabase
        // The unique constraint on account ensures at most one row can match.
        val cursor = db.query("users", null, "account = ?", arrayOf(account), null, null, null)
        cursor.use {
            if (it.moveToFirst()) {
                return userFromCursor(it)
            }
        }
        return null
    }

    fun getUserById(id: Long): User? {
        val db = readableDatabase
        val cursor = db.query("users", null, "id = ?", arrayOf(id.toString()), null, null, null)
        cursor.use {
            if (it.moveToFirst()) {
                return userFromCursor(it)
            }
        }
        return null
    }

    fun updateUserPassword(account: String, newPasswordHash: String): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("password_hash", newPasswordHash)
        }
        // Returns 0 when no user has this account.
        return db.update("users", values, "account = ?", arrayOf(account))
    }

    /**
     * NULL text columns become "", so a missing password_hash is returned as an empty string.
     */
    private fun userFromCursor(c: Cursor) = User(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        account = c.getString(c.getColumnIndexOrThrow("account")) ?: "",
        passwordHash = c.getString(c.getColumnIndexOrThrow("password_hash")) ?: "",
        nickname = c.getString(c.getColumnIndexOrThrow("nickname")) ?: "",
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
    )

    // ========== 消息管理 ==========
    fun insertMessage(message: Message): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("title", message.title)
            put("content", message.content)
            put("type", message.type)
            // SQLite has no boolean type, so read state is stored as 1 or 0.
            put("is_read", if (message.isRead) 1 else 0)
            put("created_at", message.createdAt)
        }
        return db.insert("messages", null, values)
    }

    fun updateMessage(message: Message): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("title", message.title)
            put("content", message.content)
            put("type", message.type)
            put("is_read", if (message.isRead) 1 else 0)
        }
        // created_at is left out, so an edit keeps the original timestamp.
        return db.update("messages", values, "id = ?", arrayOf(message.id.toString()))
    }

    fun deleteMessage(id: Long): Int {
        val db = writableDatabase
        return db.delete("messages", "id = ?", arrayOf(id.toString()))
    }

    fun getMessageById(id: Long): Message? {
        val db = readableDatabase
        val cursor = db.query("messages", null, "id = ?", arrayOf(id.toString()), null, null, null)
        cursor.use {
            if (it.moveToFirst()) {
                return messageFromCursor(it)
            }
        }
        return null
    }

    fun getAllMessages(): List<Message> {
        val list = mutableListOf<Message>()
        val db = readableDatabase
        // Newest messages come first.
        val cursor = db.query("messages", null, null, null, null, null, "created_at DESC")
        cursor.use { c ->
            while (c.moveToNext()) {
                list.add(messageFromCursor(c))
            }
        }
        return list
    }

    fun getUnreadMessageCount(): Int {
        val db = readableDatabase
        // COUNT always returns exactly one row, so moveToFirst succeeds whenever the query runs.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM messages WHERE is_read = 0", null)
        cursor.use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }
        return 0
    }

    fun markMessageAsRead(id: Long): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("is_read", 1)
        }
        return db.update("messages", values, "id = ?", arrayOf(id.toString()))
    }

    fun markAllMessagesAsRead(): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("is_read", 1)
        }
        // A null where clause updates every row, so the returned count includes messages that were
        // already read.
        return db.update("messages", values, null, null)
    }

    /**
     * Only an is_read value of exactly 1 maps to true. A NULL type falls back to
     * Message.TYPE_SYSTEM.
     */
    private fun messageFromCursor(c: Cursor) = Message(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        title = c.getString(c.getColumnIndexOrThrow("title")) ?: "",
        content = c.getString(c.getColumnIndexOrThrow("content")) ?: "",
        type = c.getString(c.getColumnIndexOrThrow("type")) ?: Message.TYPE_SYSTEM,
        isRead = c.getInt(c.getColumnIndexOrThrow("is_read")) == 1,
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
    )

    /**
     * Called only from onCreate with the database being created, so it writes through db directly
     * rather than through writableDatabase.
     */
    private fun seedData(db: SQLiteDatabase) {
        val values = ContentValues().apply {
            put("title", "欢迎使用工时记录")
            put("content", "选择项目后点击开始即可计时；零碎时间可用补录记录。点击今日记录可编辑，左滑可删除。")
            put("type", Message.TYPE_SYSTEM)
            put("is_read", 0)
            put("created_at", System.currentTimeMillis())
        }
        db.insert("messages", null, values)
    }
}
