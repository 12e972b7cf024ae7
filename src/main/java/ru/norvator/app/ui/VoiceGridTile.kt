/*
 * Pairs a keyed voice participant with an optional video track reference, which is null when there
 * is none.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorVoiceParticipant

internal data class VoiceGridTile(
    val key: String,
    val participant: NorvaTorVoiceParticipant,
    val trackRef: VoiceTrackRef?,
)
