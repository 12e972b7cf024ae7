/*
 * Renders the action buttons for one guild role. An edit button appears when the snapshot allows
 * editing this role and puts the role into the shared edit state. A delete button also requires
 * the role id to differ from the guild id, and it only sets a confirmation. Both buttons are
 * disabled while busy is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.deleteGuildRole

internal class GuildRoleRow(
    private val snapshot: NorvaTorGuildAdminSnapshot,
    private val role: JSONObject,
    private val guildId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val api: NorvaTorApi,
    private val confirm: MutableState<GuildConfirmation?>
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        if (snapshot.canEditRole(role)) {
            TextButton(
                {
                    // The error is cleared first so that an earlier message is not shown while
                    // editing.
                    error.value = null
                    edit.value = GuildEdit.Role(role)
                },
                enabled = !busy.value,
                content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_10,
            )
        }
        // The role whose id equals the guild id cannot be deleted
        if (snapshot.canEditRole(role) && role.getString("id") != guildId) {
            TextButton(
                {
                    // No request is sent here. The confirmation's action later passes its argument
                    // and both ids to deleteGuildRole, reading the role id only when it runs.
                    confirm.value = GuildConfirmation(
                        l10n("Удалить роль?"),
                        l10nf(
                            "Роль «%1\$s» будет удалена у всех участников.",
                            role.optString("name")
                        ),
                        action = { api.deleteGuildRole(it, guildId, role.getString("id")) }
                    )
                },
                enabled = !busy.value,
                content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_11,
            )
        }
    }
}
