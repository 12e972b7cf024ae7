/*
 * Orders participants by screen-share state alone, true first, so everyone else compares equal.
 */
package ru.norvator.app.core

// Participants sharing their screen come first.
internal class ScreenShareFirstComparator : Comparator<NorvaTorVoiceParticipant> {
    override fun compare(first: NorvaTorVoiceParticipant, second: NorvaTorVoiceParticipant): Int =
        compareValues(second.isScreenShareEnabled, first.isScreenShareEnabled)
}
