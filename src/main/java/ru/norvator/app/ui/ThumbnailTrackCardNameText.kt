/*
 * Draws the participant's display name on a thumbnail track card as one semibold white line with
 * 12dp by 8dp padding.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ThumbnailTrackCardNameText(trackRef: VoiceTrackRef) {
    // A long name is cut to one line and ends with an ellipsis. The color is fixed white, not the
    // lightCard used on stage cards.
    Text(
        trackRef.participant.displayName,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
