/*
 * Thin pass-through over the helper returned by TimeMemoDbHelper.getInstance: every message
 * operation, from insert and lookup to unread counting and marking messages read, is forwarded
 * unchanged with no checks or conversion added here.
 */
package com.tormerix.sja.data.repository

import android.content.Context
import com.tormerix.sja.data.db.TimeMemoDbHelper
import com.tormerix.sja.data.model.Message

class MessageRepository(context: Context) {
    private val db = TimeMemoDbHelper.getInstance(context)

    fun insert(message: Message): Long = db.insertMessage(message)
    fun update(message: Message) = db.updateMessage(message)
    fun delete(id: Long) = db.deleteMessage(id)
    fun getById(id: Long): Message? = db.getMessageById(id)
    fun getAll(): List<Message> = db.getAllMessages()
    fun getUnreadCount(): Int = db.getUnreadMessageCount()
    fun markAsRead(id: Long) = db.markMessageAsRead(id)
    fun markAllAsRead() = db.markAllMessagesAsRead()
}
