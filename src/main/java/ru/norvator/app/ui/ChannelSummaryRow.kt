/*
 * Renders a channel header row with an avatar on the left and two single-line texts on the right:
 * the bold channel title and a secondary line below it. Both the avatar label and the bold title
 * come from channel.title(user.id), so the two always match for the viewing user.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.ui.theme.lightCard
import ru.norvator.app.ui.theme.mutedText

/**
 * Channel header row with avatar, title and topic.
 */
@Composable
private fun ChannelSummaryRow(channel: NorvaTorChannel, user: NorvaTorUser) {
    androidx.compose.foundation.layout.Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        NorvaTorAvatar(directAvatarUrl(channel, user.id), channel.title(user.id), 56.dp, null)
        // weight(1f) gives this column the width left after the avatar and spacing, so long text
        // is cut off with an ellipsis instead of widening the row.
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            androidx.compose.material3.Text(text = channel.title(user.id), color = lightCard, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // A null, empty or whitespace-only topic falls back to the translated placeholder; for
            // example, a topic of "  " fails isNotBlank, takeIf yields null and tr(...) is shown.
            val target: String = channel.topic?.takeIf { it.isNotBlank() } ?: tr("Открыть диалог")
            androidx.compose.material3.Text(text = target, color = mutedText, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
    }
}
