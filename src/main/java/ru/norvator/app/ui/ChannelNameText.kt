/*
 * Renders a voice session's channel name as a one-line small label in muted color, falling back to
 * the text "Voice" when the name is null.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.ui.theme.mutedText

@Composable
internal fun ChannelNameText(session: NorvaTorVoiceSessionState) {
    // No overflow is set, so the default clipping cuts off a long name at the edge instead of
    // ending it with an ellipsis.
    Text(
        text = session.channelName ?: "Voice",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = mutedText,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}
