/*
 * Registers users, checks logins and changes passwords, keeping each password as a single
 * self-describing PBKDF2 string built with a fresh random salt. login picks its check by the
 * stored prefix, and a match in the older format is rewritten in the current one, so later logins
 * use PBKDF2. All user rows go through the helper from TimeMemoDbHelper.getInstance.
 */
package com.tormerix.sja.data.repository

import android.content.Context
import android.util.Base64
import android.util.Patterns
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.model.User
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * login, hashPassword and verifyPassword all key on this prefix; changing it would send stored
 * hashes to the legacy check, where they fail.
 */
private const val HASH_PREFIX = "pbkdf2_sha1"
private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1"
private const val PBKDF2_ITERATIONS = 120_000
private const val SALT_BYTES = 16
private const val HASH_BITS = 256

class UserRepository(context: Context) {
    private val db = TimeMemoDbHelper.getInstance(context)

    fun register(account: String, password: String, nickname: String = account): Boolean {
        // Blank input and an already taken account both return false; success needs a positive row
        // id from insertUser.
        if (account.isBlank() || password.isBlank()) return false

        // Check if account exists
        val existing = db.getUserByAccount(account)
        if (existing != null) return false

        // Hash password and insert
        val passwordHash = hashPassword(password)
        val user = User(
            account = account,
            passwordHash = passwordHash,
            nickname = nickname
        )
        return db.insertUser(user) > 0
    }

    fun login(account: String, password: String): User? {
        val user = db.getUserByAccount(account) ?: return null
        val stored = user.passwordHash
        // A current-format hash is decided here alone: a wrong password returns null without
        // trying the legacy check.
        if (stored.startsWith("$HASH_PREFIX\$")) {
            return if (verifyPassword(password, stored)) user else null
        }
        // Older accounts: verify the previous format once, then store the current format
        if (stored == legacyHash(password)) {
            db.updateUserPassword(account, hashPassword(password))
            return user
        }
        return null
    }

    fun getUserById(id: Long): User? = db.getUserById(id)

    fun getUserByAccount(account: String): User? = db.getUserByAccount(account)

    fun updatePassword(account: String, newPassword: String): Boolean {
        if (account.isBlank() || newPassword.isBlank()) return false
        val hash = hashPassword(newPassword)
        return db.updateUserPassword(account, hash) > 0
    }

    /**
     * 验证邮箱格式是否合法
     */
    fun isValidEmail(email: String): Boolean {
        if (email.isBlank()) return false
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun hashPassword(password: String): String {
        // PBKDF2 with a random per-user salt, stored as prefix$iterations$salt$hash
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(password, salt, PBKDF2_ITERATIONS, HASH_BITS)
        // With 16 salt bytes and 256 hash bits, the Base64 fields are 24 and 44 characters long.
        return listOf(
            HASH_PREFIX,
            PBKDF2_ITERATIONS.toString(),
            Base64.encodeToString(salt, Base64.NO_WRAP),
            Base64.encodeToString(hash, Base64.NO_WRAP)
        ).joinToString("\$")
    }

    private fun verifyPassword(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        // A wrong field count, another prefix, a non-numeric or non-positive iteration count, bad
        // Base64 or empty parts all reject before any hashing.
        if (parts.size != 4 || parts[0] != HASH_PREFIX) return false
        val iterations = parts[1].toIntOrNull() ?: return false
        if (iterations <= 0) return false
        val salt: ByteArray
        val expected: ByteArray
        try {
            salt = Base64.decode(parts[2], Base64.NO_WRAP)
            expected = Base64.decode(parts[3], Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (salt.isEmpty() || expected.isEmpty()) return false
        // Iterations and output length come from the stored string, so a 32-byte hash is
        // recomputed at 256 bits and hashes made with other settings still verify.
        val actual = pbkdf2(password, salt, iterations, expected.size * 8)
        return MessageDigest.isEqual(expected, actual)
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, bits)
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Clears the spec's password copy whether or not key derivation throws.
            spec.clearPassword()
        }
    }

    private fun legacyHash(password: String): String {
        // Reversed password plus a fixed suffix, reduced to its String hash code
        return (password.reversed() + "#salt#").hashCode().toString()
    }
}
