/*
 * Save action for a guild wallpaper: each call takes a wallpaper change plus its own completion
 * callback and passes the shared screen state, session data and callbacks to act, together with
 * false and a block that uploads that change.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorGuildWallpaperChange
import ru.norvator.app.core.NorvaTorSessionStore

@Suppress("LongParameterList", "ParamsComparedByRef")
internal class SaveGuildWallpaper(
    private val api: NorvaTorApi,
    private val guildId: String,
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
) : ((NorvaTorGuildWallpaperChange, () -> Unit) -> Unit) {
    /**
     * committed comes with each call rather than from the constructor, so every save can notify
     * its own caller.
     */
    override fun invoke(change: NorvaTorGuildWallpaperChange, committed: () -> Unit) {
        act(scope, busy, target, targetGeneration, token, session, currentUserId, error, onLeft, onChanged, confirm, edit, api, guildId, snapshot, bans, mediaBootstrap, false) {
            api.updateGuildWallpaper(it, guildId, change)
            // Only reported as committed once the server accepted the change
            committed()
        }
    }
}
