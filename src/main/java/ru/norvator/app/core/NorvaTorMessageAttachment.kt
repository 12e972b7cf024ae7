/*
 * Holds one message attachment's metadata and derives image, audio and voice-message flags from
 * its MIME type, filename and waveform.
 */
package ru.norvator.app.core

data class NorvaTorMessageAttachment(
    val id: String,
    val url: String,
    val filename: String,
    val contentType: String?,
    val width: Int?,
    val height: Int?,
    val duration: Int?,
    val waveform: String?,
) {
    /**
     * A null contentType falls back to the case-insensitive .gif filename check.
     */
    val isImage: Boolean
        get() = contentType?.startsWith("image/") == true || filename.endsWith(".gif", ignoreCase = true)

    val isAudio: Boolean
        get() = contentType?.startsWith("audio/") == true || audioAttachmentPattern.containsMatchIn(filename)

    /**
     * A non-blank waveform alone is enough; otherwise the whole filename must match, not just part
     * of it as in isAudio.
     */
    val isVoiceMessage: Boolean
        get() = !waveform.isNullOrBlank() || voiceMessageFilenamePattern.matches(filename)
}
