package com.tormerix.sja.data.model

/**
 * 用户实体
 */
data class User(
    val id: Long = 0,
    val account: String,
    val passwordHash: String,
    val nickname: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
