/*
 * Immutable state of the local voice session: its connection state, channel identity, optional
 * LiveKit Room, mute, deafen, video and stream flags, participants and error. Every field defaults
 * to an empty, disconnected session.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room

data class NorvaTorVoiceSessionState(
    val connectionState: NorvaTorVoiceConnectionState = NorvaTorVoiceConnectionState.Disconnected,
    val guildId: String? = null,
    val channelId: String? = null,
    val channelName: String? = null,
    val connectionId: String? = null,
    val rtcRoom: Room? = null,
    val selfMuted: Boolean = false,
    val selfDeafened: Boolean = false,
    val moderatorMuted: Boolean = false,
    val moderatorDeafened: Boolean = false,
    val selfVideo: Boolean = false,
    val selfStreaming: Boolean = false,
    val viewerStreamKey: String? = null,
    val participants: List<NorvaTorVoiceParticipant> = emptyList(),
    val errorMessage: String? = null,
    val screenShareRestartRequired: Boolean = false,
) {
    /**
     * True only for Connected or Reconnecting; every other state, including Disconnected and
     * Failed, reads as inactive.
     */
    val isActive: Boolean
        get() = connectionState == NorvaTorVoiceConnectionState.Connected ||
            connectionState == NorvaTorVoiceConnectionState.Reconnecting

    /**
     * False only for Disconnected and Failed, so every other state, including Reconnecting, counts
     * as visible.
     */
    val isVisible: Boolean
        get() = connectionState != NorvaTorVoiceConnectionState.Disconnected &&
            connectionState != NorvaTorVoiceConnectionState.Failed
}
