/*
 * Lays out one message as a padded, start-aligned column with four stacked texts 5 dp apart: the
 * bold author name, a label in the primary colour, the message body and its timestamp. All values
 * are read directly from the NorvaTorMessage, with no state of its own.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorMessage

@Composable
internal fun NorvaTorMessageContent(message: NorvaTorMessage) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = message.author.displayName,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
        )
        // The label depends only on whether referencedMessage is non-null. The chosen string goes
        // through l10n first and then tr.
        Text(
            text = tr(
                l10n(
                    if (message.referencedMessage != null) {
                        "Ответ или упоминание"
                    } else {
                        "Упоминание"
                    },
                ),
            ),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        // Content that is empty or only whitespace shows the attachment placeholder instead.
        // Longer text is cut off after five lines.
        Text(
            text = message.content.ifBlank { l10n("Вложение") },
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 5,
        )
        // The timestamp string is shown exactly as stored on the message, with no formatting
        // applied here.
        Text(
            text = message.timestamp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
