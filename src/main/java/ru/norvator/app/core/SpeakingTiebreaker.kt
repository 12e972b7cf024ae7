/*
 * Wraps a participant comparator so ties put speaking participants ahead of silent ones, using
 * reversed operands.
 */
package ru.norvator.app.core

internal class SpeakingTiebreaker(
    private val primary: Comparator<NorvaTorVoiceParticipant>,
) : Comparator<NorvaTorVoiceParticipant> {
    override fun compare(first: NorvaTorVoiceParticipant, second: NorvaTorVoiceParticipant): Int =
        primary.compare(first, second).takeIf { it != 0 } ?: compareValues(second.isSpeaking, first.isSpeaking)
}
