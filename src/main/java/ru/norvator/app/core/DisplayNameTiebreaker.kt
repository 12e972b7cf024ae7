/*
 * Wraps a participant comparator so ties fall back to case-insensitive display names, putting
 * "anna" before "Boris".
 */
package ru.norvator.app.core

internal class DisplayNameTiebreaker(
    private val primary: Comparator<NorvaTorVoiceParticipant>,
) : Comparator<NorvaTorVoiceParticipant> {
    override fun compare(first: NorvaTorVoiceParticipant, second: NorvaTorVoiceParticipant): Int =
        primary.compare(first, second).takeIf { it != 0 }
            ?: compareValues(first.displayName.lowercase(), second.displayName.lowercase())
}
