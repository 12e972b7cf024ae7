/*
 * Shows a preview label as white, semi-bold, large label text on a single line, with padding
 * around it.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun PreviewLabelText(previewLabel: String) {
    // The white color is fixed rather than taken from the theme, so it does not change with light
    // or dark mode, and a long label is cut with a trailing ellipsis.
    Text(
        text = previewLabel,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
