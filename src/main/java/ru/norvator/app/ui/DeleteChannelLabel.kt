/*
 * Draws the delete-channel caption in a Row, with the string passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeleteChannelLabel() {
    // The theme's error color sets this delete action apart from the neutral labels.
    Text(ru.norvator.app.ui.l10n("Удалить канал"), color = MaterialTheme.colorScheme.error)
}
