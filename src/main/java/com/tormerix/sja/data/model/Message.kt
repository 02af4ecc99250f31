/*
 * Holds one in-app message, unread by default, whose type is one of the three string codes below.
 */
package com.tormerix.sja.data.model

/**
 * 站内信消息
 */
data class Message(
    val id: Long = 0,
    val title: String,
    val content: String = "",
    val type: String = TYPE_SYSTEM, // "project", "remind", "system"
    val isRead: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Type is a plain string, so compare it against these constants exactly.
     */
    companion object {
        const val TYPE_PROJECT = "project"
        const val TYPE_REMIND = "remind"
        const val TYPE_SYSTEM = "system"
    }
}
