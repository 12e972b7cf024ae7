/*
 * Builds the server administration dialog in Compose, along with the coroutine handling behind its
 * edits. The dialog keys its per-server state to a target number taken from a shared AtomicLong.
 * It loads the snapshot, bans and bootstrap through reloadGuild, and hands every write to act
 * through the run adapter. act marks the dialog busy and runs the API call with the session token.
 * It then either reports leaving, or closes the editor, reloads and reports the change.
 * isSessionValid is checked before and after suspending steps, so results for a changed server,
 * token or user are not written into state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.adminName
import ru.norvator.app.core.deleteChannelOverwrite
import ru.norvator.app.core.setChannelOverwrite
import ru.norvator.app.core.fetchGuildAdministration
import ru.norvator.app.core.guildBans

/**
 * Plain getters and setters over Compose state holders. A read made during composition subscribes
 * the caller to that state.
 */
private fun readBootstrap(state: MutableState<NorvaTorBootstrap?>): NorvaTorBootstrap? = state.value

private fun readSnapshot(state: MutableState<NorvaTorGuildAdminSnapshot?>): NorvaTorGuildAdminSnapshot? =
    state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readEdit(state: MutableState<GuildEdit?>): GuildEdit? = state.value

private fun readConfirmation(state: MutableState<GuildConfirmation?>): GuildConfirmation? = state.value

private fun readBans(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readNotice(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setBans(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun setBootstrap(state: MutableState<NorvaTorBootstrap?>, value: NorvaTorBootstrap?) {
    state.value = value
}

/**
 * True only when the call still belongs to the live target, a token exists, and both the token and
 * the user id match what the session store holds now. A null token always yields false, so a
 * caller may use token!! after a true result.
 */
private fun isSessionValid(
    target: Long,
    targetGeneration: AtomicLong,
    token: String?,
    session: NorvaTorSessionStore,
    currentUserId: String?,
): Boolean = target == targetGeneration.get()
    && token != null
    && token == session.readToken()
    && currentUserId == session.readUserId()

private suspend fun reloadGuild(
    api: NorvaTorApi,
    token: String?,
    guildId: String,
    currentUserId: String?,
    target: Long,
    targetGeneration: AtomicLong,
    session: NorvaTorSessionStore,
    snapshot: MutableState<NorvaTorGuildAdminSnapshot?>,
    bans: MutableState<List<JSONObject>>,
    bootstrap: MutableState<NorvaTorBootstrap?>,
) {
    // Fails before any network call if the session has moved on. act and the initial load turn
    // this message into the dialog's error text.
    if (!isSessionValid(target, targetGeneration, token, session, currentUserId)) throw IllegalStateException(l10n("Вход в аккаунт изменился. Откройте настройки снова."))
    val sessionToken = token!!
    // The loads run one after another. If any of them throws, none of the three state holders is
    // updated.
    val loadedBootstrap = api.bootstrap()
    val loaded = api.fetchGuildAdministration(sessionToken, guildId, currentUserId.orEmpty())
    // Bans are only fetched when the snapshot grants permission 2.
    val loadedBans = if (loaded.can(2)) api.guildBans(sessionToken, guildId) else emptyList()
    // Checked again because the loads suspend. If the user switched server or account meanwhile,
    // the fetched data is discarded rather than shown under the new target.
    if (isSessionValid(target, targetGeneration, sessionToken, session, currentUserId)) {
        setGuildAdminSnapshot(snapshot, loaded)
        setBans(bans, loadedBans)
        setBootstrap(bootstrap, loadedBootstrap)
    }
}

/**
 * Runs one write at a time. A call made while busy, or for a stale session, returns without any
 * feedback. For example, a save tapped twice quickly launches only one coroutine, because busy is
 * set to true synchronously before launch returns.
 */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    target: Long,
    targetGeneration: AtomicLong,
    token: String?,
    session: NorvaTorSessionStore,
    currentUserId: String?,
    errorMessage: MutableState<String?>,
    onLeft: () -> Unit,
    onChanged: () -> Unit,
    confirmation: MutableState<GuildConfirmation?>,
    edit: MutableState<GuildEdit?>,
    api: NorvaTorApi,
    guildId: String,
    snapshot: MutableState<NorvaTorGuildAdminSnapshot?>,
    bans: MutableState<List<JSONObject>>,
    bootstrap: MutableState<NorvaTorBootstrap?>,
    closeEdit: Boolean = true,
    left: Boolean = false,
    action: suspend (String) -> Unit,
) {
    if (readBusy(busy) || !isSessionValid(target, targetGeneration, token, session, currentUserId)) return
    setBusy(busy, true)
    // Clears the previous error so that any failure message belongs to the latest attempt.
    setError(errorMessage, null)
    scope.launch {
        try {
            val sessionToken = token!!
            action(sessionToken)
            // If the session changed while the action ran, the confirmation, editor and snapshot
            // stay as they are and no callback fires.
            if (!isSessionValid(target, targetGeneration, sessionToken, session, currentUserId)) {
                setBusy(busy, false)
                return@launch
            }
            setGuildConfirmation(confirmation, null)
            // Leaving skips the reload and calls onLeft. Otherwise the reload finishes before
            // onChanged runs, so the dialog is already refreshed when onChanged is called.
            if (left) {
                onLeft()
            } else {
                if (closeEdit) setGuildEdit(edit, null)
                // A reload failure after a successful action lands in the catch below. The change
                // has been made on the server, but the error is shown and onChanged is not called.
                reloadGuild(api, sessionToken, guildId, currentUserId, target, targetGeneration, session, snapshot, bans, bootstrap)
                onChanged()
            }
            setBusy(busy, false)
        } catch (error: Throwable) {
            // Errors and cancellation are not turned into messages. busy is still cleared so the
            // buttons unlock, and then the throwable propagates.
            if (error !is Exception || error is CancellationException) { setBusy(busy, false); throw error }
            // Falls back to the generic save-failure text when the exception carries no message.
            setError(errorMessage, error.message ?: l10n("Не удалось сохранить изменения."))
            setBusy(busy, false)
        }
    }
}

/**
 * Card used for list rows: a bold title, a subtitle only when it has non-whitespace text, and the
 * caller's actions laid out left to right in a full-width row.
 */
@Composable
internal fun GuildItem(
    title: String,
    subtitle: String,
    actions: @Composable RowScope.() -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                actions()
            }
        }
    }
}

/**
 * Labels a channel by its numeric type. Any type not listed here gets the generic
 * community-channel label.
 */
internal fun channelKind(type: Int): String =
    when (type) {
        0 -> l10n("Текстовый канал")
        2 -> l10n("Голосовой канал")
        4 -> l10n("Группа каналов")
        998 -> l10n("Ссылочный канал")
        else -> l10n("Канал сообщества")
    }

/**
 * Keys for list items. getString and getJSONObject throw JSONException when the field is missing,
 * so a malformed entry fails at this point.
 */
internal fun channelKey(channel: JSONObject): String = channel.getString("id")

internal fun roleKey(role: JSONObject): String = role.getString("id")

/**
 * Members and bans are both keyed by the nested user id, so a member row and a ban row for the
 * same user produce the same key.
 */
internal fun memberKey(member: JSONObject): String = member.getJSONObject("user").getString("id")

internal fun banKey(ban: JSONObject): String = ban.getJSONObject("user").getString("id")

/**
 * Server administration: the Overview, Channels, Roles, Members and Bans tabs over one snapshot of
 * the guild. Every change runs through act, which reloads the snapshot; onLeft follows leaving the
 * server, onChanged any other saved change.
 */
@Composable
internal fun NorvaTorGuildAdminDialog(
    api: NorvaTorApi,
    session: NorvaTorSessionStore,
    guildId: String,
    onDismiss: () -> Unit,
    onLeft: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One counter per dialog instance. Each new guild, token or user bumps it, and in-flight work
    // compares the value it captured against the current one.
    val targetGeneration = remember { AtomicLong() }
    val token = session.readToken()
    val currentUserId = session.readUserId()
    // Another guild or another session is another target, so results for the previous one are
    // dropped by isSessionValid.
    val target = remember(guildId, token, currentUserId) { targetGeneration.incrementAndGet() }
    // busy is not keyed by target. A write started for the previous target therefore keeps the
    // dialog busy until that coroutine finishes.
    val busy = remember { mutableStateOf(false) }
    // The remaining state is keyed by target. Switching server or account starts with no error, no
    // snapshot, no bans, the first tab, an empty search and no open editor or confirmation.
    val error = remember(target) { mutableStateOf<String?>(null) }
    val snapshot = remember(target) { mutableStateOf<NorvaTorGuildAdminSnapshot?>(null) }
    val bans = remember(target) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val bootstrap = remember(target) { mutableStateOf<NorvaTorBootstrap?>(null) }
    val section = remember(target) { mutableIntStateOf(0) }
    val query = remember(target) { mutableStateOf("") }
    val edit = remember(target) { mutableStateOf<GuildEdit?>(null) }
    val confirm = remember(target) { mutableStateOf<GuildConfirmation?>(null) }
    // Restarts, cancelling the previous run, whenever target changes. Cancellation is rethrown.
    // Any other failure becomes the dialog's error, and if no snapshot exists yet the progress bar
    // stays.
    LaunchedEffect(target) {
        try {
            reloadGuild(api, token, guildId, currentUserId, target, targetGeneration, session, snapshot, bans, bootstrap)
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            setError(error, failure.message ?: l10n("Не удалось загрузить сервер."))
        }
    }
    // Adapter so callers pass only closeEdit, left and the action; everything else is captured
    // from this composition. For example, run(false, false, action) saves and reloads but keeps
    // the permissions editor open.
    val run: (Boolean, Boolean, suspend (String) -> Unit) -> Unit = { closeEdit, left, action ->
        act(scope, busy, target, targetGeneration, token, session, currentUserId, error, onLeft, onChanged, confirm, edit, api, guildId, snapshot, bans, bootstrap, closeEdit, left, action)
    }
    // Until the first load succeeds, data is null. The title then falls back to the generic server
    // label, and a progress bar replaces the list.
    val data = readSnapshot(snapshot)
    GuildDialogFrame(data?.guild?.optString("name") ?: l10n("Сервер"), readBusy(busy), readError(error), onDismiss) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = SectionTabsContent(section, query))
        if (data == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).testTag("guild-admin-list"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = GuildAdminListContent(data, section, busy, api, guildId, scope, target, targetGeneration, token.orEmpty(), session, currentUserId.orEmpty(), error, onLeft, onChanged, confirm, edit, snapshot, bans, bootstrap, query),
            )
        }
    }
    val editing = readEdit(edit)
    val closeEditor = { setGuildEdit(edit, null) }
    // Editors are shown only once a snapshot exists. If the edited channel or member is missing
    // from the reloaded snapshot, firstOrNull returns null and nothing is drawn, while edit stays
    // set.
    if (data != null) when (editing) {
        is GuildEdit.Channel -> GuildChannelEditor(editing.json, data, readBusy(busy), readError(error), closeEditor) { body ->
            run(true, false, GuildChannelSave(api, guildId, editing, body))
        }
        is GuildEdit.Role -> GuildRoleEditor(editing.json, data, readBusy(busy), readError(error), closeEditor) { body ->
            run(true, false, GuildRoleSaver(api, guildId, editing, body))
        }
        is GuildEdit.Permissions -> data.channels.firstOrNull { it.getString("id") == editing.id }?.let { channel ->
            GuildPermissionsEditor(
                channel, data, readBusy(busy), readError(error), closeEditor,
                { targetId, type, allow, deny -> run(false, false) { api.setChannelOverwrite(it, editing.id, targetId, type, allow, deny) } },
                { targetId -> run(false, false) { api.deleteChannelOverwrite(it, editing.id, targetId) } },
            )
        }
        is GuildEdit.Member -> data.members.firstOrNull { memberKey(it) == editing.id }?.let { member ->
            GuildDialogFrame(member.getJSONObject("user").adminName(), readBusy(busy), readError(error), closeEditor) {
                // The role whose id equals the guild id is left out of the member's role list.
                val roles = data.roles.filter { it.getString("id") != guildId }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(roles.size) { index ->
                        GuildAdminMemberRow(roles, member, data, busy, api, guildId, editing, scope, target, targetGeneration, token.orEmpty(), session, currentUserId, error, onLeft, onChanged, confirm, edit, snapshot, bans, bootstrap)(this, index)
                    }
                    // Each moderation action appears only when canModerate allows it for this
                    // member, and each one is checked separately.
                    if (data.canModerate(member, 1)) item { MemberActionsItem(busy, member, api, guildId, editing, confirm)(this) }
                    if (data.canModerate(member, 2)) item { GuildAdminBlockButton(busy, api, guildId, editing, confirm) }
                }
            }
        }
        null -> Unit
    }
    // Dismissing is refused while busy, so the dialog cannot be closed under a running action.
    // Confirming runs the pending action with closeEdit set. pending.leave decides whether onLeft
    // or a reload follows.
    readConfirmation(confirm)?.let { pending ->
        AlertDialog(
            onDismissRequest = { if (!readBusy(busy)) setGuildConfirmation(confirm, null) },
            confirmButton = {
                TextButton({ run(true, pending.leave, pending.action) }, Modifier.testTag("guild-confirm"), enabled = !readBusy(busy), content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_13)
            },
            dismissButton = {
                TextButton({ setGuildConfirmation(confirm, null) }, enabled = !readBusy(busy), content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_14)
            },
            title = { Text(pending.title) },
            text = { Text(pending.explanation) },
        )
    }
}
