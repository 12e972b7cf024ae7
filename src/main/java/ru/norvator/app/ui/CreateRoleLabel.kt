/*
 * Draws the create-role caption as Text in a Row, with the string passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateRoleLabel() {
    Text(ru.norvator.app.ui.l10n("Создать роль"))
}
