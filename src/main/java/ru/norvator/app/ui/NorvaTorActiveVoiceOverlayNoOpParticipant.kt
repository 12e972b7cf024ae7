/*
 * A singleton callback that accepts a participant and discards it without any effect.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorVoiceParticipant

private object NorvaTorActiveVoiceOverlayNoOpParticipant : (NorvaTorVoiceParticipant) -> Unit {
    override fun invoke(p: NorvaTorVoiceParticipant) {
    }
}
