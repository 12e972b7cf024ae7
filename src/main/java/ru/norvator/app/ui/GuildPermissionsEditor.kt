/*
 * Edits one channel's permission overwrite for a single role or member, held as two BigInteger
 * masks, allow and deny. A filterable chip row picks the target. Changing the target looks up that
 * id in the channel's permission_overwrites array and reloads both masks from it. Each catalog row
 * works out its three-way state from the masks and moves it one step per tap. Save hands the
 * target id, its type (0 for a role, 1 for a member) and both masks to onSave, while reset hands
 * only the id to onReset, and busy disables every control.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.adminName
import ru.norvator.app.core.adminObjects
import ru.norvator.app.core.norvaTorGuildPermissionLabels
import ru.norvator.app.core.permissionBits

@Composable
internal fun GuildPermissionsEditor(
    channel: JSONObject,
    data: NorvaTorGuildAdminSnapshot,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (String, Int, BigInteger, BigInteger) -> Unit,
    onReset: (String) -> Unit,
) {
    // Both states are keyed on channel, so opening another channel resets the target to data.id
    // with type 0.
    val targetId = remember(channel) { mutableStateOf(data.id) }
    val targetType = remember(channel) { mutableIntStateOf(0) }
    // This lookup runs again on every recomposition and is null when the target has no entry in
    // the array, which also disables the reset button.
    val overwrite = channel.optJSONArray("permission_overwrites")
        ?.adminObjects()
        ?.firstOrNull { it.getString("id") == targetId.value }
    // Keying on targetId means picking another chip discards unsaved toggles and reloads both
    // masks from the new target's overwrite.
    val allow = remember(channel, targetId.value) { mutableStateOf(permissionBits(overwrite?.optString("allow").orEmpty())) }
    val deny = remember(channel, targetId.value) { mutableStateOf(permissionBits(overwrite?.optString("deny").orEmpty())) }
    // Not keyed, so the search text stays when the channel changes.
    val filter = remember { mutableStateOf("") }
    GuildDialogFrame(
        l10nf("Доступ к %1\$s", channel.optString("name")),
        busy,
        error,
        onDismiss,
    ) {
        androidx.compose.material3.OutlinedTextField(
            value = filter.value,
            onValueChange = { filter.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(l10n("Поиск")) },
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Matching is a case-insensitive substring test on the name, and a blank query shows
            // every role; picking a role sets type 0.
            items(data.roles.filter { filter.value.isBlank() || it.optString("name").contains(filter.value, true) }) {
                val role = it
                val roleId = role.getString("id")
                AdminChoiceButton(role.getString("name"), targetId.value == roleId, busy) {
                    targetId.value = roleId
                    targetType.value = 0
                }
            }
            // Members are listed after roles in the same row and set type 1 when picked.
            items(data.members.filter { filter.value.isBlank() || it.userName.contains(filter.value, true) }) {
                val member = it
                AdminChoiceButton(member.userName, targetId.value == member.userId, busy) {
                    targetId.value = member.userId
                    targetType.value = 1
                }
            }
        }
        Text(
            l10n("Каждое нажатие переключает правило по кругу: наследовать → разрешить → запретить. После сохранения правило действует для выбранной роли или участника."),
            style = MaterialTheme.typography.bodySmall,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(GuildPermissionsCatalog) { definition ->
                val bit = definition.bit
                // ALLOW is tested first, so a bit present in both masks shows as allowed. One tap
                // then clears it from allow and leaves it in deny.
                val value = when {
                    allow.value.and(bit) != BigInteger.ZERO -> GuildOverwriteState.ALLOW
                    deny.value.and(bit) != BigInteger.ZERO -> GuildOverwriteState.DENY
                    else -> GuildOverwriteState.INHERIT
                }
                OutlinedButton(
                    onClick = {
                        when (value) {
                            // For a row with bit 1024, taps go INHERIT (allow |= 1024), then ALLOW
                            // (allow loses 1024 and deny gains it), then DENY (deny loses 1024)
                            // and back to INHERIT. Nothing is sent until Save.
                            GuildOverwriteState.INHERIT -> allow.value = allow.value.or(bit)
                            GuildOverwriteState.ALLOW -> {
                                allow.value = allow.value.andNot(bit)
                                deny.value = deny.value.or(bit)
                            }
                            GuildOverwriteState.DENY -> deny.value = deny.value.andNot(bit)
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    val state = when (value) {
                        GuildOverwriteState.ALLOW -> l10n("Разрешено")
                        GuildOverwriteState.DENY -> l10n("Запрещено")
                        GuildOverwriteState.INHERIT -> l10n("Наследовать")
                    }
                    Text("${l10n(definition.title)}: $state · ${l10n(definition.subtitle)}")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reset sends only the id, and any local toggles are not included.
            TextButton(
                onClick = { onReset(targetId.value) },
                enabled = !busy && overwrite != null,
            ) { Text(l10n("Сбросить правило")) }
            // Sends the current masks even if no row was tapped.
            Button(
                onClick = { onSave(targetId.value, targetType.value, allow.value, deny.value) },
                enabled = !busy,
            ) { Text(l10n("Сохранить права")) }
        }
    }
}

/**
 * getJSONObject throws JSONException when the member object has no "user" entry, and so does
 * userId below.
 */
private val JSONObject.userName: String get() = getJSONObject("user").adminName()

private val JSONObject.userId: String get() = getJSONObject("user").getString("id")

/** One way a permission overwrite can set a bit: follow the role, allow it, or deny it. */
internal enum class GuildOverwriteState { INHERIT, ALLOW, DENY }

/**
 * bit holds a mask with one bit set, and title and subtitle are keys that are translated when
 * shown.
 */
internal class GuildPermissionDefinition(val bit: BigInteger, val title: String, val subtitle: String)

/**
 * The permissions a channel overwrite can set: every labelled bit except the server-wide ones
 * (kick, ban, administrator, server settings, audit log, nicknames, timeouts).
 */
internal val GuildPermissionsCatalog: List<GuildPermissionDefinition> = norvaTorGuildPermissionLabels
    .filterNot { (bit, _) -> bit in listOf(1, 2, 3, 5, 7, 26, 27, 40) }
    .map { (bit, title) ->
        val subtitle = when (bit) {
            // Branches are checked in order and bit indices not listed fall through to "Общие
            // права".
            8, 9, in 20..25, 53 -> "Голосовые каналы"
            6, in 11..18, 37, 51, 52 -> "Текстовые каналы"
            else -> "Общие права"
        }
        // Bit index n becomes the mask 2^n, for example index 10 becomes 1024. BigInteger keeps
        // indices above 63 representable.
        GuildPermissionDefinition(BigInteger.ONE.shiftLeft(bit), title, subtitle)
    }

/** A chip that picks a role or member as the overwrite's target. */
@Composable
internal fun AdminChoiceButton(label: String, selected: Boolean, busy: Boolean, onClick: () -> Unit) {
    // Disabled while busy, so the target cannot change during a save or reset.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, enabled = !busy)
}
