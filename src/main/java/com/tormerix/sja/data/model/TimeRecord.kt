package com.tormerix.sja.data.model

/**
 * 时间记录
 * @param projectId 所属项目ID
 * @param startTime 开始时间戳
 * @param endTime 结束时间戳（可为null）
 * @param durationSeconds 持续时间（秒）
 * @param note 备注
 * @param createdAt 创建时间
 */
data class TimeRecord(
    val id: Long = 0,
    val projectId: Long,
    val startTime: Long,
    val endTime: Long? = null,
    val durationSeconds: Long = 0,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
