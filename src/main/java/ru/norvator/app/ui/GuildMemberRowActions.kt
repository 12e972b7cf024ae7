/*
 * Supplies the trailing action of a guild member row as a composable RowScope function.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Implements the composable function type, so an instance can be passed wherever RowScope content
 * is expected.
 */
internal class GuildMemberRowActions(
    private val busy: MutableState<Boolean>,
    private val user: JSONObject,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        TextButton({
            // Clears any earlier error before opening the member editor, so a stale message is not
            // shown for the new target.
            error.value = null
            // getString throws if the user JSON has no id.
            edit.value = GuildEdit.Member(user.getString("id"))
        }, enabled = !busy.value, content = { Text(l10n("Роли и действия")) })
    }
}
