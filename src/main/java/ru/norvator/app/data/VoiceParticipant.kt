package ru.norvator.app.data

/**
 * One sample voice participant; microphone, camera and screen share default to off.
 */
data class VoiceParticipant(
    val id: String,
    val name: String,
    val accent: Long,
    val muted: Boolean = false,
    val cameraOn: Boolean = false,
    val screenSharing: Boolean = false,
)
