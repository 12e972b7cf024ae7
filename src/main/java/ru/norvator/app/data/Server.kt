package ru.norvator.app.data

/**
 * One server in the sample rail: a short label on an accent colour, with its unread count.
 */
data class Server(
    val id: String,
    val label: String,
    val accent: Long,
    val unreadCount: Int = 0,
)
