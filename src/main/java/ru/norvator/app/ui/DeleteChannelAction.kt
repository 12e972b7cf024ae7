/*
 * Clicking delete does not call the API directly: it stores a confirmation in the shared confirm
 * state, and that confirmation's callback takes t and deletes this channel by id.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.deleteGuildChannel

internal class DeleteChannelAction(
    private val channel: JSONObject,
    private val api: NorvaTorApi,
    private val confirm: MutableState<GuildConfirmation?>,
) : () -> Unit {
    override fun invoke() {
        // optString leaves a missing name as an empty string without throwing, but getString for
        // the id runs only inside the callback, so a missing id fails then.
        confirm.value = GuildConfirmation(l10nf("Удалить %1\$s ?", *arrayOf(channel.optString("name"))), l10n("Удаление канала необратимо. Вместе с ним будут удалены все его сообщения.")) { t -> api.deleteGuildChannel(t, channel.getString("id")) }
    }
}
