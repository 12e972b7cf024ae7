/*
 * Immutable conversation summary; unreadCount defaults to zero, online to true.
 */
package ru.norvator.app.data

data class DmThread(
    val id: String,
    val title: String,
    val accent: Long,
    val lastMessage: String,
    val unreadCount: Int = 0,
    val online: Boolean = true,
)
