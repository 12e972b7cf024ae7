/*
 * Draws the participant's display name on a stage track card, in semibold lightCard text with 14dp
 * by 8dp padding.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.lightCard

@Composable
internal fun StageTrackCardNameText(trackRef: VoiceTrackRef) {
    // No maxLines or overflow is set, unlike the thumbnail and grid name texts, so a long name
    // wraps onto more lines.
    Text(
        trackRef.participant.displayName,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = lightCard,
        fontWeight = FontWeight.SemiBold,
    )
}
