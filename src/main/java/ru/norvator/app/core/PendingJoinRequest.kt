package ru.norvator.app.core

/**
 * A join whose server reply is still awaited. A pending join's attemptId and target take
 * precedence over the session's when matching server updates. guildId may be null.
 */
internal data class PendingJoinRequest(
    val guildId: String?,
    val channelId: String,
    val channelName: String,
    val startMuted: Boolean,
    val attemptId: Long,
)
