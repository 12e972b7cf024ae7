/*
 * Draws the caption for lifting a join ban as Text in a Row, via l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RemoveJoinBanLabel() {
    Text(ru.norvator.app.ui.l10n("Снять запрет входа"))
}
