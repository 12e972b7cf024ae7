package ru.norvator.app.ui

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
import ru.norvator.app.core.fetchGuildAdministration
import ru.norvator.app.core.guildBans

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

/**
 * True only while the generation still equals target and the stored token and user id still match
 * the ones passed in; a null token never passes.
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
    // Checked before any request so that a changed or signed-out session sends no calls.
    if (!isSessionValid(target, targetGeneration, token, session, currentUserId)) throw IllegalStateException(l10n("Вход в аккаунт изменился. Откройте настройки снова."))
    val sessionToken = token!!
    val loadedBootstrap = api.bootstrap()
    val loaded = fetchGuildAdministration(api, sessionToken, guildId, currentUserId)
    // Bans are only fetched when the snapshot grants permission 2.
    val loadedBans = if (loaded.can(2)) guildBans(api, sessionToken, guildId) else emptyList()
    // Checked again after the requests so that results fetched while the session changed are
    // dropped instead of shown.
    if (isSessionValid(target, targetGeneration, sessionToken, session, currentUserId)) {
        setSnapshot(snapshot, loaded)
        setBans(bans, loadedBans)
        setBootstrap(bootstrap, loadedBootstrap)
    }
}

private fun act(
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
    // A second call while busy is ignored, so only one action runs at a time.
    if (readBusy(busy) || !isSessionValid(target, targetGeneration, token, session, currentUserId)) return
    setBusy(busy, true)
    setError(errorMessage, null)
    scope.launch {
        try {
            // The validity check before launch already rejected a null token.
            val sessionToken = token!!
            action(sessionToken)
            // The action already ran, but the session no longer matches, so nothing is closed or
            // reloaded.
            if (!isSessionValid(target, targetGeneration, sessionToken, session, currentUserId)) {
                setBusy(busy, false)
                return@launch
            }
            setConfirmation(confirmation, null)
            if (left) {
                onLeft()
            } else {
                if (closeEdit) setEdit(edit, null)
                // A reload failure goes to the catch below, which shows its message and skips
                // onChanged.
                reloadGuild(api, sessionToken, guildId, currentUserId, target, targetGeneration, session, snapshot, bans, bootstrap)
                onChanged()
            }
            setBusy(busy, false)
        } catch (error: Throwable) {
            // Errors and cancellation must propagate; busy is cleared first so the screen is not
            // left locked.
            if (error !is Exception || error is CancellationException) { setBusy(busy, false); throw error }
            setError(errorMessage, error.message ?: l10n("Не удалось сохранить изменения."))
            setBusy(busy, false)
        }
    }
}
