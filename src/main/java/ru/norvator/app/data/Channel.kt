/*
 * Immutable channel record; unread count defaults to zero, topic to empty, flags to false.
 */
package ru.norvator.app.data

data class Channel(
    val id: String,
    val serverId: String,
    val title: String,
    val kind: ChannelKind,
    val unreadCount: Int = 0,
    val topic: String = "",
    val locked: Boolean = false,
    val hasLiveStream: Boolean = false,
)
