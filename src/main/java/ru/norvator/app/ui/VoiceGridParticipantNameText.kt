/*
 * Draws a voice grid tile's participant name as one semibold line with 14dp by 8dp padding,
 * cutting long names with an ellipsis.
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
import ru.norvator.app.ui.theme.lightCard

/**
 * The color defaults to lightCard, so callers pass a color only when the tile needs a different
 * one.
 */
@Composable
internal fun VoiceGridParticipantNameText(tile: VoiceGridTile, color: Color = lightCard) {
    Text(
        tile.participant.displayName,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = color,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
