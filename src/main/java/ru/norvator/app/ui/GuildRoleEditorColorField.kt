/*
 * Renders a full-width outlined text field bound to a color string owned by the caller. Each edit
 * goes through GuildRoleEditorColorFieldOnValueChange, and the field is disabled while busy is
 * true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.GuildRoleEditorColorField(busy: Boolean, color: MutableState<String>) {
    // Typing "#FF8800AA" stores "FF8800", because the leading '#' is removed and only the first
    // six characters are kept.
    OutlinedTextField(
        value = color.value,
        onValueChange = remember(color) { GuildRoleEditorColorFieldOnValueChange(color) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = {
            Text(l10n("Цвет (RRGGBB, пусто = без цвета)"))
        }
    )
}
