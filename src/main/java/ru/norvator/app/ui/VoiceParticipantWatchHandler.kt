package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorVoiceParticipant

/**
 * Wraps a connection-id callback so it can be used where a participant callback is expected.
 */
internal class VoiceParticipantWatchHandler(
    private val onWatchVoiceScreenShare: (String) -> Boolean,
) : (NorvaTorVoiceParticipant) -> Unit {
    override fun invoke(participant: NorvaTorVoiceParticipant) {
        // Participants without a connection id have no screen share to watch; the result is ignored.
        val connectionId = participant.connectionId ?: return
        onWatchVoiceScreenShare(connectionId)
    }
}
