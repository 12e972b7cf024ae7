/*
 * Builds the action row for one channel, showing each button only when the admin snapshot grants
 * its permission code. The edit and permissions buttons hand the channel to the shared edit state,
 * while delete passes it with the API to the confirmation state. All three buttons share one busy
 * flag, so every action is disabled while busy is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot

internal class GuildAdminRowButtons(
    private val snapshot: NorvaTorGuildAdminSnapshot,
    private val busy: MutableState<Boolean>,
    private val channel: JSONObject,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val api: NorvaTorApi,
    private val confirm: MutableState<GuildConfirmation?>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The same code gates both channel editing and deletion below.
        if (snapshot.can(4)) {
            TextButton(SelectChannelAction(channel, error, edit), enabled = !busy.value, content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_6)
        }
        if (snapshot.can(28)) {
            TextButton(SelectPermissionsAction(channel, error, edit), enabled = !busy.value, content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_7)
        }
        if (snapshot.can(4)) {
            TextButton(DeleteChannelAction(channel, api, confirm), enabled = !busy.value, content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_8)
        }
    }
}
