/*
 * Draws the manage caption as plain Text, callable only from a RowScope receiver.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ManageLabel() {
    Text(ru.norvator.app.ui.l10n("Управление"))
}
