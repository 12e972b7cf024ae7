/*
 * Renders one guild's admin panel as a lazy list item. It shows an editable name field, a
 * wallpaper section, channel and member counts, and either a leave action or a note that you own
 * the server. The class holds the request context and shared MutableState objects and passes most
 * of them to the SaveGuildName and SaveGuildWallpaper callbacks, which can then update busy,
 * error, snapshot and related state. The name field is editable only when data.can(5) holds and
 * busy is false.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.parseGuild

internal class GuildAdminItemContent(
    private val data: NorvaTorGuildAdminSnapshot,
    private val busy: MutableState<Boolean>,
    private val api: NorvaTorApi,
    private val guildId: String,
    private val scope: CoroutineScope,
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
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on the server-side name, so typed text survives recomposition, but a refreshed
        // snapshot with a different name replaces the local draft.
        val name = remember(data.guild.optString("name")) { mutableStateOf(data.guild.optString("name")) }
        // Edits go through GuildNameLimit rather than being assigned directly. The field is
        // read-only without data.can(5) and while any request is busy.
        OutlinedTextField(name.value, GuildNameLimit(name), Modifier.fillMaxWidth().testTag("guild-name"), enabled = data.can(5) && !busy.value, label = { Text(l10n("Название сервера")) })
        if (data.can(5)) {
            // Disabled for blank or whitespace-only input such as "  ", so this button never
            // submits an empty name.
            Button(SaveGuildName(api, guildId, name, scope, busy, target, targetGeneration, token, session, currentUserId, error, onLeft, onChanged, confirm, edit, snapshot, bans, mediaBootstrap), Modifier.testTag("guild-name-save"), enabled = !busy.value && name.value.isNotBlank()) { Text(l10n("Сохранить")) }
        }
        // The wallpaper section appears only once mediaBootstrap is loaded, because parseGuild
        // needs it together with the raw guild JSON.
        mediaBootstrap.value?.let {
            GuildWallpaperSection(parseGuild(data.guild, it), data.can(5), target, busy.value, SaveGuildWallpaper(api, guildId, scope, busy, target, targetGeneration, token, session, currentUserId, error, onLeft, onChanged, confirm, edit, snapshot, bans, mediaBootstrap))
        }
        // Counts come directly from the snapshot's lists, so they change only when data is
        // replaced.
        Text(l10nf("Каналов: %1\$s · Участников: %2\$s", data.channels.size, data.members.size), Modifier.padding(vertical = 16.dp))
        if (!data.owner) {
            // The click only stores a GuildConfirmation in confirm. LeaveGuild is not invoked in
            // this method, so leaving always takes a second step.
            OutlinedButton({ confirm.value = GuildConfirmation(l10n("Выйти из сервера?"), l10n("Чтобы вернуться, понадобится новое приглашение."), true, LeaveGuild(api, guildId)) }, Modifier.testTag("guild-leave"), enabled = !busy.value) { Text(l10n("Выйти из сервера")) }
        } else {
            Text(l10n("Сервер принадлежит вам."), style = MaterialTheme.typography.bodySmall)
        }
    }
}
