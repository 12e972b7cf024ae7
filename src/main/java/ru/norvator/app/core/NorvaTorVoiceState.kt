/*
 * Carries one user's voice state as an immutable value, with nullable guild, channel, session and
 * connection ids.
 */
package ru.norvator.app.core

/**
 * moveToChannelId defaults to null when a caller omits it.
 */
data class NorvaTorVoiceState(
    val userId: String,
    val guildId: String?,
    val channelId: String?,
    val sessionId: String?,
    val connectionId: String?,
    val selfMute: Boolean,
    val selfDeaf: Boolean,
    val selfVideo: Boolean,
    val selfStream: Boolean,
    val mute: Boolean,
    val deaf: Boolean,
    val suppress: Boolean,
    val viewerStreamKey: String?,
    val moveToChannelId: String? = null,
)
