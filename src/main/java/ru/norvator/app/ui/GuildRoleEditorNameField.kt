/*
 * Renders a full-width outlined text field for the role name, bound to state owned by the caller
 * and updated through GuildRoleEditorNameFieldOnValueChange.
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
internal fun LazyItemScope.GuildRoleEditorNameField(busy: Boolean, everyone: Boolean, name: MutableState<String>) {
    // Editing is blocked while busy and also whenever everyone is true, so in either case the name
    // stays as shown.
    OutlinedTextField(
        value = name.value,
        onValueChange = remember(name) { GuildRoleEditorNameFieldOnValueChange(name) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && !everyone,
        label = {
            Text(l10n("Имя роли"))
        }
    )
}
