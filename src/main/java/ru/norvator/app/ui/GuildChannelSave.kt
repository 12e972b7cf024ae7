/*
 * Saves one guild channel by passing the edited channel's id (null for a new channel) and a
 * prepared body to saveGuildChannel. As a suspending function of a prekey string, it must be
 * called from a coroutine.
 */
package ru.norvator.app.ui

import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.saveGuildChannel

internal class GuildChannelSave(
    private val api: NorvaTorApi,
    private val guildId: String,
    private val editor: GuildEdit.Channel,
    private val body: JSONObject,
) : suspend (String) -> Unit {
    override suspend fun invoke(prekey: String) {
        // A blank id means a new channel is being created.
        val id = editor.json.optString("id").takeUnless { it.isBlank() }
        api.saveGuildChannel(prekey, guildId, id, body)
    }
}
