/*
 * Voice settings: three capture flags become LiveKit local audio track options, and the two
 * volumes feed playbackGain for voice or screen-share audio.
 */
package ru.norvator.app.core

import io.livekit.android.room.track.LocalAudioTrackOptions

data class NorvaTorVoicePreferences(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val streamDucking: Boolean = true,
    val incomingVoiceVolume: Float = 1f,
    val streamVolume: Float = 1f,
) {
    /**
     * Non-finite volumes reset to 1f, and finite ones clamp to 0..2, e.g. -1f becomes 0f.
     */
    fun normalized(): NorvaTorVoicePreferences = copy(
        incomingVoiceVolume = incomingVoiceVolume.takeIf { it.isFinite() }?.coerceIn(0f, 2f) ?: 1f,
        streamVolume = streamVolume.takeIf { it.isFinite() }?.coerceIn(0f, 2f) ?: 1f,
    )

    fun captureOptions(): LocalAudioTrackOptions = LocalAudioTrackOptions(
        noiseSuppression = noiseSuppression,
        echoCancellation = echoCancellation,
        autoGainControl = autoGainControl,
    )

    fun playbackGain(
        screenAudio: Boolean,
        someoneSpeaking: Boolean,
        participantVolume: Float = 1f,
    ): Double {
        val base = if (screenAudio) streamVolume else incomingVoiceVolume
        // Only screen-share audio is ducked, to 35%, and only while someone speaks with ducking
        // on.
        val duck = if (screenAudio && streamDucking && someoneSpeaking) 0.35f else 1f
        // Example: stream volume 2f, participant 2f and ducked gives 2*2*0.35 = 1.4; unducked it
        // gives 4.0, the upper clamp.
        return (base * participantVolume.coerceIn(0f, 2f) * duck).toDouble().coerceIn(0.0, 4.0)
    }
}
