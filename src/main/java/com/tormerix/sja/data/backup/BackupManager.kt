/*
 * Creates, lists, restores, exports and prunes password-encrypted copies of the app's SQLite
 * database file, kept in one backup folder. backupNow streams the database through encrypt into a
 * timestamped .enc file, then trims the folder to the newest MAX_BACKUP_COUNT files. Restoring
 * reverses this: decrypt reads the salt and IV from the front of the file, generateKey derives the
 * same key, and the plaintext goes either to a given file or, through restoreToDatabase, to a
 * checked temp file that then replaces the live database. listBackups, which orders files newest
 * first, feeds the counts, sizes, clearing and pruning.
 */
package com.tormerix.sja.data.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import com.tormerix.sja.data.db.TimeMemoDbHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class BackupManager(context: Context) {

    private val appContext = context.applicationContext
    private val backupDir: File

    init {
        // App-specific external storage is preferred; when getExternalFilesDir returns null, the
        // same folder name is used under internal filesDir instead.
        backupDir = appContext.getExternalFilesDir("timememo_backups")
            ?: run {
                val dir = File(appContext.filesDir, "timememo_backups")
                dir.mkdirs()
                dir
            }
        if (!backupDir.exists()) {
            backupDir.mkdirs()
        }
    }

    fun backupNow(password: String): BackupInfo? {
        val dbFile = File(TimeMemoDbHelper.getDatabasePath(appContext))
        if (!dbFile.exists()) return null

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val backupFile = File(backupDir, "timememo_backup_$timestamp.enc")

        FileInputStream(dbFile).use { input ->
            FileOutputStream(backupFile).use { output ->
                encrypt(input, output, password)
            }
        }

        // Pruning runs after the new file is written, so the new backup counts toward the limit
        // and, being newest, is kept.
        cleanupOldBackups()
        return BackupInfo(backupFile, backupFile.name, backupFile.length(), backupFile.lastModified())
    }

    /**
     * Any exception, including a failed decryption, is reported as false; outputFile may already
     * be partly written by then.
     */
    fun restoreBackup(backupInfo: BackupInfo, password: String, outputFile: File): Boolean {
        return try {
            FileInputStream(backupInfo.file).use { input ->
                FileOutputStream(outputFile).use { output ->
                    decrypt(input, output, password)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun restoreToDatabase(backupInfo: BackupInfo, password: String): Boolean {
        return try {
            // Decrypting into a temp file first means a wrong password or damaged backup leaves
            // the live database untouched. The cipher has no authentication tag, so such a file can
            // still decrypt without error: the result must also read as a sound database.
            val tempFile = File(appContext.cacheDir, "timememo_restore_temp.db")
            val success = restoreBackup(backupInfo, password, tempFile) && isSoundDatabase(tempFile)
            if (!success) { tempFile.delete(); return false }

            // The helper instance is reset before the file is deleted and replaced, and
            // getInstance afterwards opens a fresh instance on the restored file.
            TimeMemoDbHelper.resetInstance()

            val dbFile = File(TimeMemoDbHelper.getDatabasePath(appContext))
            if (dbFile.exists()) dbFile.delete()
            tempFile.copyTo(dbFile, overwrite = true)
            tempFile.delete()

            TimeMemoDbHelper.getInstance(appContext)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * quick_check yields a single row reading "ok" for a healthy file; bytes that SQLite cannot
     * open throw SQLiteException and give false.
     */
    private fun isSoundDatabase(file: File): Boolean = try {
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("PRAGMA quick_check", null).use { it.moveToFirst() && it.getString(0) == "ok" }
        }
    } catch (e: SQLiteException) {
        false
    }

    fun exportBackup(backupInfo: BackupInfo, outputUri: Uri): Boolean {
        return try {
            // The still-encrypted bytes are copied as they are, so an exported file needs the same
            // password to restore.
            val outputStream = appContext.contentResolver.openOutputStream(outputUri) ?: return false
            outputStream.use { output ->
                FileInputStream(backupInfo.file).use { input ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun listBackups(): List<BackupInfo> {
        // Only files with the enc extension count; a null from listFiles gives an empty list.
        val files = backupDir.listFiles { file ->
            file.extension == "enc"
        } ?: return emptyList()

        return files
            .sortedByDescending { it.lastModified() }
            .map { BackupInfo(it, it.name, it.length(), it.lastModified()) }
    }

    fun getTotalSizeBytes(): Long {
        // Each call lists the folder again, so the figures match the disk at call time.
        return listBackups().sumOf { it.sizeBytes }
    }

    fun getFileCount(): Int {
        return listBackups().size
    }

    fun deleteBackup(backupInfo: BackupInfo): Boolean {
        return backupInfo.file.delete()
    }

    /** 删除所有备份文件 */
    fun clearAllBackups(): Boolean {
        return try {
            // map runs every delete before all checks the results, so one failure does not stop
            // the rest; an empty folder gives true.
            listBackups().map { it.file.delete() }.all { it }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun cleanupOldBackups() {
        val backups = listBackups()
        // With 11 backups sorted newest first, drop(10) leaves only the oldest, which is deleted.
        if (backups.size > MAX_BACKUP_COUNT) {
            backups.drop(MAX_BACKUP_COUNT).forEach { deleteBackup(it) }
        }
    }

    // Output layout: salt, IV, then the AES ciphertext.
    private fun encrypt(input: InputStream, output: OutputStream, password: String) {
        // A fresh random salt per backup gives each file its own derived key; the header is 16
        // salt bytes plus 16 IV bytes, 32 in all.
        val salt = ByteArray(SALT_LENGTH).apply { SecureRandom().nextBytes(this) }
        val iv = ByteArray(IV_LENGTH).apply { SecureRandom().nextBytes(this) }

        val key = generateKey(password, salt)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))

        output.write(salt)
        output.write(iv)
        // Closing the cipher stream writes the final padded block; without it the end of the
        // database would be missing.
        CipherOutputStream(output, cipher).use { cipherOut ->
            input.copyTo(cipherOut)
        }
    }

    private fun decrypt(input: InputStream, output: OutputStream, password: String) {
        // The header is read back in the order encrypt wrote it; the salt must match for
        // generateKey to rebuild the same key.
        val salt = ByteArray(SALT_LENGTH).also { input.read(it) }
        val iv = ByteArray(IV_LENGTH).also { input.read(it) }

        val key = generateKey(password, salt)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))

        CipherInputStream(input, cipher).use { cipherIn ->
            cipherIn.copyTo(output)
        }
    }

    /**
     * PBKDF2 stretches the password over 10,000 HMAC-SHA256 rounds into 256 bits, whose raw bytes
     * are rewrapped as an AES key for the cipher.
     */
    private fun generateKey(password: String, salt: ByteArray): SecretKey {
        val factory = SecretKeyFactory.getInstance(KEY_ALGORITHM)
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH)
        val secret = factory.generateSecret(spec)
        return SecretKeySpec(secret.encoded, "AES")
    }

    companion object {
        /**
         * PKCS5 padding rounds the ciphertext up to a whole 16-byte block, adding a full block
         * when already aligned: a 4096-byte database gives 4112 bytes of ciphertext, a 4144-byte
         * file.
         */
        private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val KEY_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val SALT_LENGTH = 16
        private const val IV_LENGTH = 16
        private const val KEY_LENGTH = 256
        private const val ITERATION_COUNT = 10_000
        private const val MAX_BACKUP_COUNT = 10
    }
}
