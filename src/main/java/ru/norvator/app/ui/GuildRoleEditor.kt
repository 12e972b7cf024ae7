/*
 * Shows a dialog for editing or creating a guild role held as a JSONObject. The role's fields are
 * copied into Compose state. That state feeds GuildRoleEditorContent, which builds the list of
 * controls, and GuildRoleSaveAction, which handles the save click and receives onSave.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.permissionBits

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal fun GuildRoleEditor(
    role: JSONObject,
    snapshot: NorvaTorGuildAdminSnapshot,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // Each state is keyed on role, so passing a different role object discards pending edits and
    // reseeds the fields from the new JSON.
    val name = remember(role) { mutableStateOf(role.optString("name")) }
    val color = remember(role) {
        // The colour int becomes lowercase hex padded to six digits, e.g. 255 gives "ff" then
        // "0000ff".
        mutableStateOf(role.optInt("color").toString(16).padStart(6, '0'))
    }
    val bits = remember(role) { mutableStateOf(permissionBits(role.optString("permissions"))) }
    val mentionable = remember(role) { mutableStateOf(role.optBoolean("mentionable")) }
    val hoist = remember(role) { mutableStateOf(role.optBoolean("hoist")) }
    // The @everyone role shares its id with the guild.
    val locked = role.optString("id") == snapshot.id
    // A role without an id is treated as new.
    val title = l10n(if (role.has("id")) "Изменить роль" else "Новая роль")

    GuildDialogFrame(title, busy, error, onDismiss) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = GuildRoleEditorContent(
                role, locked, busy, name, color, hoist, mentionable, bits, snapshot
            ),
        )
        // Recomputed on each recomposition: "0000ff" passes, while "fff" and "#0000ff" fail.
        val validColor = color.value.matches(Regex("[0-9a-fA-F]{6}"))
        // Saving stays disabled while busy, with a whitespace-only name, or with an invalid
        // colour.
        Button(
            onClick = GuildRoleSaveAction(locked, role, onSave, color, bits, name, hoist, mentionable),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && name.value.trim().isNotBlank() && validColor,
        ) { Text(l10n("Сохранить")) }
    }
}
