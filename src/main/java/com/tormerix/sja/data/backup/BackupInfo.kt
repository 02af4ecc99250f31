/*
 * Holds one backup file together with its name, size in bytes and creation time.
 */
package com.tormerix.sja.data.backup

import java.io.File

data class BackupInfo(
    val file: File,
    val name: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
