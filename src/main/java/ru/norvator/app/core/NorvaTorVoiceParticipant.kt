/*
 * Immutable snapshot of one voice participant: identity, profile fields, speaking and media flags,
 * a volume defaulting to 1f, and optional LiveKit video tracks.
 */
package ru.norvator.app.core

import io.livekit.android.room.track.VideoTrack

data class NorvaTorVoiceParticipant(
    val identity: String,
    val userId: String?,
    val connectionId: String?,
    val displayName: String,
    val avatarUrl: String?,
    val isLocal: Boolean,
    val isSpeaking: Boolean,
    val isMuted: Boolean,
    val isCameraEnabled: Boolean,
    val isScreenShareEnabled: Boolean,
    val volume: Float = 1f,
    val cameraTrack: VideoTrack? = null,
    val screenTrack: VideoTrack? = null,
)
