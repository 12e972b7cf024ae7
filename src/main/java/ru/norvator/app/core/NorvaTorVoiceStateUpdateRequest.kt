/*
 * Bundles guild, channel and connection ids with four self flags as an immutable value;
 * viewerStreamKey defaults to null.
 */
package ru.norvator.app.core

data class NorvaTorVoiceStateUpdateRequest(
    val guildId: String?,
    val channelId: String?,
    val selfMute: Boolean,
    val selfDeaf: Boolean,
    val selfVideo: Boolean,
    val selfStream: Boolean,
    val connectionId: String?,
    val viewerStreamKey: String? = null,
)
