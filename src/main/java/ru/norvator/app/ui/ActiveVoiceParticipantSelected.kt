/*
 * Participant callback singleton whose invoke ignores its argument and does nothing.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.VoiceParticipant

internal object ActiveVoiceParticipantSelected : (VoiceParticipant) -> Unit {
    override fun invoke(it: VoiceParticipant) {
    }
}
