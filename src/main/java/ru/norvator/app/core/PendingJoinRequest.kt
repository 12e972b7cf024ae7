package ru.norvator.app.core

/**
 * Top-level private, so only code in this file can use it; guildId may be null.
 */
private data class PendingJoinRequest(
    val guildId: String?,
    val channelId: String,
    val channelName: String,
    val startMuted: Boolean,
    val attemptId: Long,
)
