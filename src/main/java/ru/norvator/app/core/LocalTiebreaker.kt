/*
 * Wraps a participant comparator so ties put the local participant first, because the operands are
 * swapped.
 */
package ru.norvator.app.core

internal class LocalTiebreaker(
    private val primary: Comparator<NorvaTorVoiceParticipant>,
) : Comparator<NorvaTorVoiceParticipant> {
    override fun compare(first: NorvaTorVoiceParticipant, second: NorvaTorVoiceParticipant): Int =
        primary.compare(first, second).takeIf { it != 0 } ?: compareValues(second.isLocal, first.isLocal)
}
