/*
 * Save action for a guild name: invoking it passes the shared screen state, session data and
 * callbacks to act, along with a block that sends the edited name to the server; the name is read
 * when that block runs, not when this object is built.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.updateGuildDetails

@Suppress("LongParameterList", "ParamsComparedByRef")
internal class SaveGuildName(
    private val api: NorvaTorApi,
    private val guildId: String,
    private val name: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val target: Long,
    private val targetGeneration: AtomicLong,
    private val token: String,
    private val session: NorvaTorSessionStore,
    private val currentUserId: String,
    private val error: MutableState<String?>,
    private val onLeft: () -> Unit,
    private val onChanged: () -> Unit,
    private val confirm: MutableState<GuildConfirmation?>,
    private val edit: MutableState<GuildEdit?>,
    private val snapshot: MutableState<NorvaTorGuildAdminSnapshot?>,
    private val bans: MutableState<List<JSONObject>>,
    private val mediaBootstrap: MutableState<NorvaTorBootstrap?>,
) : (() -> Unit) {
    override fun invoke() {
        // Unlike the wallpaper save, no trailing Boolean is passed to act here.
        act(scope, busy, target, targetGeneration, token, session, currentUserId, error, onLeft, onChanged, confirm, edit, api, guildId, snapshot, bans, mediaBootstrap) {
            // Trimming happens only at save time, so "  Ops " in the field goes out as
            // {"name":"Ops"}; the value act hands the block becomes the first argument.
            api.updateGuildDetails(it, guildId, JSONObject().put("name", name.value.trim()))
        }
    }
}
