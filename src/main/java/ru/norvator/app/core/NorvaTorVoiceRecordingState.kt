/*
 * Immutable voice-recording state: recording, locked and sending flags, elapsed seconds and
 * waveform preview values.
 */
package ru.norvator.app.core

data class NorvaTorVoiceRecordingState(
    val isRecording: Boolean = false,
    val isLocked: Boolean = false,
    val isSending: Boolean = false,
    val durationSeconds: Int = 0,
    val waveformPreview: List<Float> = emptyList(),
)
