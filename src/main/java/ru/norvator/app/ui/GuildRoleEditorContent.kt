/*
 * Builds the role editor as lazy-list rows: name and color fields, then hoist and mentionable
 * toggles, then one checkbox per permission label. Every edit is written into caller-owned
 * MutableState holders, so the same holders passed to GuildRoleSaveAction see the current values
 * when saving.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import java.math.BigInteger
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.norvaTorGuildPermissionLabels

internal class GuildRoleEditorContent(
    private val role: JSONObject,
    private val everyone: Boolean,
    private val busy: Boolean,
    private val nameState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val hoistState: MutableState<Boolean>,
    private val mentionableState: MutableState<Boolean>,
    private val bitsState: MutableState<BigInteger>,
    private val data: NorvaTorGuildAdminSnapshot,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { GuildRoleEditorNameField(busy = busy, everyone = everyone, name = nameState) }
        lazyColumn.item { GuildRoleEditorColorField(busy = busy, color = colorState) }
        // Hoist and mentionable rows appear only for a role that already has an id and is not the
        // everyone role, the same condition the save action uses.
        if (role.has("id") && !everyone) {
            lazyColumn.item { GuildRoleEditorHoistRow(hoist = hoistState, busy = busy) }
            lazyColumn.item { GuildRoleEditorMentionableRow(mentionable = mentionableState, busy = busy) }
        }
        // Rows are keyed by permission bit, so each bit in norvaTorGuildPermissionLabels must be
        // unique or the lazy list rejects the duplicate key.
        lazyColumn.items(norvaTorGuildPermissionLabels.size, key = { idx -> norvaTorGuildPermissionLabels[idx].first }) { idx ->
            val (bit, label) = norvaTorGuildPermissionLabels[idx]
            // A box is disabled while busy or when data.can(bit) is false, and toggling changes
            // only that bit, e.g. checking bit 3 on mask 0 gives 8.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each permission is a single bit of the role's permission mask
                Checkbox(
                    checked = roleBits.testBit(bit),
                    enabled = !busy && data.can(bit),
                    onCheckedChange = { checked ->
                        roleBits = if (checked) roleBits.setBit(bit) else roleBits.clearBit(bit)
                    },
                )
                Text(text = l10n(label))
            }
        }
    }

    /**
     * Each write replaces the whole BigInteger in bitsState, which recomposes every row that reads
     * it.
     */
    private var roleBits: BigInteger get() = bitsState.value; private set(v) { bitsState.value = v }
}
