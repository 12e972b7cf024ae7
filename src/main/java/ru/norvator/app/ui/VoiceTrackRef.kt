/*
 * Binds a LiveKit VideoTrack to its participant under a key, together with its kind and a mirror
 * flag.
 */
package ru.norvator.app.ui

import io.livekit.android.room.track.VideoTrack

import ru.norvator.app.core.NorvaTorVoiceParticipant

internal data class VoiceTrackRef(
    val key: String,
    val participant: NorvaTorVoiceParticipant,
    val track: VideoTrack,
    val kind: VoiceTrackKind,
    val mirror: Boolean
)
