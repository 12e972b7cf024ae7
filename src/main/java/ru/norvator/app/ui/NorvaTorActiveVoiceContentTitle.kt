package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.norvator.app.ui.theme.lightCard

/**
 * Produces a composable slot that shows the title as a single bold line in the lightCard color.
 * The text is padded 14dp horizontally and 10dp vertically. Text too long for the available width
 * is cut off with an ellipsis.
 */
private fun NorvaTorActiveVoiceContentTitle(title: String): @Composable () -> Unit = {
    Text(
        title,
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        lightCard,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
