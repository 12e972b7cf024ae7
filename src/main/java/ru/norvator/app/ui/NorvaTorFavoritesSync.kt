/*
 * Keeps a per-user favorites document in step with a server that versions it by revision, while
 * letting the user toggle favorites offline. Local edits are first committed to SharedPreferences
 * as an owner-tagged pending list, then layered over the last server snapshot to publish an
 * optimistic view through a StateFlow. A background job, serialized by a mutex, fetches the
 * snapshot when needed and writes the merged result back against the current revision. On a
 * conflict it adopts the server's state and merges again, and on failure it retries with backoff.
 * A generation counter plus the user and token identify a session, so results from a superseded
 * session are discarded.
 */
package ru.norvator.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Nothing is synced or toggled until activate supplies a user and token; clear returns it to that
 * idle state.
 */
internal class NorvaTorFavoritesSync(
    context: Context,
    private val api: NorvaTorApi,
    private val scope: CoroutineScope,
) {
    private val prefs = context.applicationContext.getSharedPreferences("norvator_home_v2", Context.MODE_PRIVATE)
    private val lock = Mutex()
    /**
     * Bumped by clear and refresh to invalidate running work; a job captures it as epoch and
     * compares it in sameSession.
     */
    private var generation = 0L
    private var work: Job? = null
    private var retry: Job? = null
    private var userId: String? = null
    private var token: String? = null
    /**
     * loaded means serverFavorites came from the server or gateway rather than the cache; revision
     * is what the next PUT is based on; pending holds unacknowledged edits in order, mirrored on
     * disk; retryDelayMillis is the next backoff wait.
     */
    private var loaded = false; private var revision = 0L; private var serverFavorites = emptyFavorites(); private val pending = mutableListOf<FavoriteMutation>(); private var retryDelayMillis = 5_000L
    private val _view = MutableStateFlow(NorvaTorFavoritesView()); val view = _view.asStateFlow()

    fun activate(nextUserId: String, nextToken: String) {
        // Same credentials keep the in-memory state and only force a fresh fetch; anything else
        // starts a new session.
        if (nextUserId == userId && nextToken == token) { refresh(); return }
        clear(); userId = nextUserId; token = nextToken
        // The cached snapshot is only a starting point: loaded stays false, so the first sync
        // still fetches from the server. A malformed cache is ignored.
        prefs.getString(cacheKey(nextUserId), null)?.let { runCatching { JSONObject(it) }.getOrNull() }?.let {
            revision = it.optLong("revision", 0L); serverFavorites = (it.optJSONObject("favorites") ?: emptyFavorites()).copy()
        }
        // Pending edits that are malformed or tagged with another owner decode to null and are
        // logged instead of loaded.
        prefs.getString(pendingKey(nextUserId), null)?.let {
            decodeFavoritePending(nextUserId, it)?.let(pending::addAll)
                ?: NorvaTorCrashReporter.log("favorites", "invalid owner-scoped pending edits")
        }
        publish(); schedule()
    }

    fun clear() {
        // Incrementing generation makes any job still running fail sameSession and drop its
        // results.
        generation += 1; work?.cancel(); work = null; retry?.cancel(); retry = null; retryDelayMillis = 5_000L
        userId = null; token = null; loaded = false; revision = 0L; serverFavorites = emptyFavorites(); pending.clear()
        _view.value = NorvaTorFavoritesView()
    }

    fun toggle(channel: NorvaTorChannel) {
        val owner = userId ?: return
        val authToken = token ?: return
        if (authToken.isBlank() || channel.id.isBlank()) return
        // The new state is the opposite of what the view shows, so toggling twice yields an add
        // then a remove.
        val channels = if (channel.guildId == null) _view.value.conversationIds else _view.value.channelIds; val enabled = channel.id !in channels
        val edit = FavoriteMutation(channel.id, channel.guildId ?: "@me", null, enabled)
        // The edit is committed to disk before it enters memory, so a failed write leaves both
        // unchanged.
        if (!persistPending(owner, pending + edit)) { NorvaTorCrashReporter.log("favorites", "pending edit could not be persisted"); return }
        pending += edit; if (owner == userId) publish(); schedule()
    }

    fun onGateway(payload: JSONObject) {
        val owner = userId ?: return
        if (payload.optString("user_id") != owner) return
        // Before the first load any snapshot is taken; afterwards only a strictly higher revision
        // replaces the current one, so a replayed event is dropped.
        payload.parseEnvelope()?.takeIf { !loaded || it.first > revision }?.let { (next, favorites) ->
            revision = next; serverFavorites = favorites; loaded = true; cache(owner); publish(); schedule()
        }
    }

    /**
     * When loaded, the running job is superseded and loaded is reset so the next synchronize
     * fetches a full snapshot; otherwise an active job is left to finish.
     */
    fun refresh() { if (userId == null) return; if (loaded) { generation += 1; work?.cancel(); work = null; loaded = false }; retry?.cancel(); retry = null; schedule() }

    private fun schedule() {
        // At most one sync job runs; a call while it is active does nothing, and the job's own
        // retry check picks up later edits.
        if (userId == null || token == null || work?.isActive == true) return
        retry?.cancel(); retry = null; val epoch = generation; val owner = userId ?: return
        val authToken = token ?: return
        work = scope.launch {
            var failed = false
            lock.withLock { runCatching { synchronize(epoch) }.onSuccess { retryDelayMillis = 5_000L }.onFailure {
                // Cancellation and Errors propagate; other exceptions are logged and lead to a
                // retry.
                if (it is CancellationException || it !is Exception) throw it
                failed = true; NorvaTorCrashReporter.log("favorites", "sync failed: ${it.javaClass.simpleName}")
            } }
            // A retry is also scheduled when edits remain, such as ones added while a request was
            // in flight.
            if (sameSession(epoch, owner, authToken) && (failed || pending.isNotEmpty())) {
                scheduleRetry(epoch, owner, authToken)
            }
        }
    }

    private fun scheduleRetry(epoch: Long, owner: String, authToken: String) {
        if (!sameSession(epoch, owner, authToken)) return
        if (retry?.isActive == true) return
        // The wait doubles up to a cap: 5, 10, 20, 40, 60, 60 seconds, and returns to 5 s after a
        // synchronize that throws nothing.
        val wait = retryDelayMillis; retryDelayMillis = (wait * 2).coerceAtMost(60_000L)
        retry = scope.launch {
            // retry is cleared first so schedule, which cancels retry, does not cancel the job it
            // is running in.
            delay(wait); if (sameSession(epoch, owner, authToken)) { retry = null; schedule() }
        }
    }

    private suspend fun synchronize(epoch: Long) {
        val owner = userId ?: return; val authToken = token ?: return
        if (!loaded) {
            val full = api.fetchFavorites(authToken).parseEnvelope() ?: throw IOException("Invalid favorites response")
            if (!sameSession(epoch, owner, authToken)) return
            // The fetched state is adopted only if it is not older than a snapshot the gateway
            // delivered meanwhile.
            if (full.first >= revision) { revision = full.first; serverFavorites = full.second }; loaded = true; cache(owner); publish()
        }
        // Counts consecutive revision conflicts; a successful write starts over.
        var attempts = 0
        while (sameSession(epoch, owner, authToken) && attempts < 6) {
            val migrated = prefs.getBoolean(migratedKey(owner), false)
            val legacy = if (migrated) emptyList() else legacyMutations(owner)
            // submitted is a snapshot: only that many edits are acknowledged afterwards, so
            // toggles made during the request stay pending.
            val submitted = pending.toList(); val merged = applyMutations(serverFavorites, legacy + submitted)
            // Nothing is written when the merge changes nothing, for example re-adding an existing
            // favorite; the edits are acknowledged without a request.
            if (merged.toString() == serverFavorites.toString()) {
                if (!migrated) markImported(owner); acknowledgePending(owner, submitted.size); publish(); return
            }
            runCatching {
                // The PUT carries the revision the merge was based on; a stale one is answered
                // with 409.
                val body = api.putFavorites(authToken, revision, merged)
                val full = body.parseEnvelope() ?: throw IOException("Invalid favorites response")
                // Because runCatching is inline, this return leaves synchronize itself.
                if (!sameSession(epoch, owner, authToken)) return
                if (full.first >= revision) { revision = full.first; serverFavorites = full.second }
                // Legacy sets are marked imported only after the server accepted them.
                if (!migrated) markImported(owner); acknowledgePending(owner, submitted.size); cache(owner); publish()
                if (pending.isEmpty()) return
                // More edits arrived during the write; they get a fresh budget of six conflicts.
                attempts = 0
            }.onFailure { error ->
                // On a 409 conflict adopt the server's newer state, then merge again.
                if (error !is NorvaTorApiException || error.statusCode != 409) throw error
                // The conflict body is used when it parses as an envelope; otherwise the current
                // state is fetched, and if that yields no envelope the original 409 is rethrown.
                val conflict = error.body?.let { runCatching { JSONObject(it).parseEnvelope() }.getOrNull() }
                val full = conflict ?: api.fetchFavorites(authToken).parseEnvelope() ?: throw error
                if (!sameSession(epoch, owner, authToken)) return
                if (full.first >= revision) { revision = full.first; serverFavorites = full.second; cache(owner); publish() }
                attempts += 1
            }
        }
        // Six conflicts in a row end this run with an IOException, which schedule logs and retries
        // with backoff.
        if (attempts >= 6) throw IOException("Favorites CAS retries exhausted")
    }

    private fun sameSession(epoch: Long, owner: String, authToken: String) =
        generation == epoch && userId == owner && token == authToken

    private fun legacyMutations(owner: String) = prefs.getStringSet("$owner:favorite-channels", emptySet())
        .orEmpty().map { FavoriteMutation(it, "@me", null, true) } +
        prefs.getStringSet("$owner:favorite-conversations", emptySet()).orEmpty()
            .map { FavoriteMutation(it, "@me", null, true) }

    private fun publish() {
        val owner = userId ?: return
        val migrated = prefs.getBoolean(migratedKey(owner), false)
        val legacy = if (migrated) emptyList() else legacyMutations(owner)
        val favorites = applyMutations(serverFavorites, legacy + pending)
        val legacyChannels = prefs.getStringSet("$owner:favorite-channels", emptySet()).orEmpty()
        val channels = mutableSetOf<String>()
        val conversations = mutableSetOf<String>()
        val rows = favorites.optJSONArray("channels") ?: JSONArray()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val id = row.optString("channel_id").takeIf(String::isNotBlank) ?: continue
            // Legacy channels were also stored under "@me", so membership in the legacy channel
            // set routes them back to channels rather than conversations.
            if (row.optString("guild_id") == "@me" && id !in legacyChannels) conversations += id else channels += id
        }
        // The view is server state plus legacy and pending edits, so a toggle shows before the
        // server accepts it.
        _view.value = NorvaTorFavoritesView(owner, channels, conversations, loaded)
    }

    /**
     * Only the server snapshot is cached, written asynchronously; pending edits are persisted
     * separately.
     */
    private fun cache(owner: String) { prefs.edit().putString(cacheKey(owner), JSONObject().put("revision", revision).put("favorites", serverFavorites).toString()).apply() }
    /**
     * commit is synchronous and reports success, which toggle and acknowledgePending depend on; an
     * empty list removes the key.
     */
    private fun persistPending(owner: String, edits: List<FavoriteMutation>) =
        prefs.edit().also { editor ->
            if (edits.isEmpty()) editor.remove(pendingKey(owner)) else editor.putString(pendingKey(owner), encodeFavoritePending(owner, edits))
        }.commit()
    private fun acknowledgePending(owner: String, count: Int) {
        if (count == 0) return
        // Disk is updated before memory; if the write fails the edits stay and the exception leads
        // to a retry, where resending them is harmless because applyMutations treats repeats as no
        // change.
        if (!persistPending(owner, remainingFavoritePending(pending, count))) throw IOException("Pending favorites acknowledgement could not be persisted")
        pending.subList(0, count).clear()
    }
    private fun markImported(owner: String) { if (!prefs.edit().putBoolean(migratedKey(owner), true).commit()) throw IOException("Favorites migration marker could not be persisted") }
    private fun migratedKey(owner: String) = "$owner:favorites-cloud-import-v1"
    private fun cacheKey(owner: String) = "$owner:favorites-cloud-cache-v1"
    private fun pendingKey(owner: String) = "$owner:favorites-cloud-pending-v1"
}

/**
 * Fallback used when no provider is installed: an empty view and a toggle that does nothing.
 */
internal val LocalNorvaTorFavoriteActions = staticCompositionLocalOf {
    NorvaTorFavoriteActions(
        view = NorvaTorFavoritesView(),
        toggle = {},
    )
}

internal fun remainingFavoritePending(
    edits: List<FavoriteMutation>,
    acknowledged: Int,
): List<FavoriteMutation> {
    // A count below zero or beyond the list size throws IllegalArgumentException.
    require(acknowledged in 0..edits.size)
    return edits.drop(acknowledged)
}

// Pending edits are stored as a header line holding a tab and the owner, followed by one
// tab-separated line per edit (a parent marked by a leading '^'). Fields are Base64url-encoded
// UTF-8, so they cannot collide with the framing delimiters.
internal fun encodeFavoritePending(owner: String, edits: List<FavoriteMutation>): String = buildString {
    fun field(value: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(value.encodeToByteArray())
    // The header's first field is empty and its second is the owner, so a stored list is tied to
    // one user.
    append('\t').append(field(owner)).append('\n')
    // Each edit line holds the add flag, channel, guild and parent; without a parent the line ends
    // in a tab, giving four fields with the last empty.
    edits.forEach { edit ->
        append(if (edit.add) '1' else '0').append('\t')
            .append(field(edit.channelId)).append('\t')
            .append(field(edit.guildId)).append('\t')
            .append(edit.parentId?.let { "^" + field(it) } ?: "")
            .append('\n')
    }
}

/**
 * Returns null when the header owner differs, a line is malformed, a field is not valid Base64url,
 * or there are more than 2048 edits; runCatching turns every failed check into null.
 */
internal fun decodeFavoritePending(owner: String, raw: String): List<FavoriteMutation>? = runCatching {
    fun field(value: String) = Base64.getUrlDecoder().decode(value).decodeToString()
    // The trailing newline is trimmed so the last line does not split into an empty, invalid edit.
    val lines = raw.trimEnd('\n').split('\n')
    val header = lines.first().split('\t')
    if (header.size != 2 || header[0].isNotEmpty() || field(header[1]) != owner) {
        null
    } else {
        lines.drop(1).map { line ->
            val parts = line.split('\t')
            require(parts.size == 4 && parts[0] in listOf("0", "1"))
            FavoriteMutation(
                channelId = field(parts[1]),
                guildId = field(parts[2]),
                parentId = parts[3].takeIf(String::isNotEmpty)?.let {
                    check(it.startsWith("^")) { "invalid parent" }
                    field(it.drop(1))
                },
                add = parts[0] == "1",
            )
        }.also { require(it.size <= 2048) }
    }
}.getOrNull()

/**
 * Works on copies so source is unchanged; edits apply in order, so a later remove undoes an
 * earlier add of the same channel.
 */
internal fun applyMutations(source: JSONObject, mutations: List<FavoriteMutation>): JSONObject {
    val result = source.copy()
    val channels = (result.optJSONArray("channels") ?: JSONArray()).let { array ->
        List(array.length()) { index -> array.optJSONObject(index)?.copy() }
            .filterNotNull()
            .toMutableList()
    }
    mutations.forEach { mutation ->
        if (mutation.channelId.isBlank()) return@forEach
        val existing = channels.indexOfFirst { it.optString("channel_id") == mutation.channelId }
        // Adding a present channel or removing an absent one does nothing, so replaying the same
        // edits is harmless.
        if (mutation.add && existing < 0) {
            // New rows go after the highest position: with positions 0 and 3 the new row gets 4,
            // and an empty list gives 0.
            val position = (channels.maxOfOrNull { it.optInt("position", 0) } ?: -1) + 1
            channels += JSONObject()
                .put("channel_id", mutation.channelId)
                .put("guild_id", mutation.guildId)
                .put("parent_id", mutation.parentId ?: JSONObject.NULL)
                .put("position", position)
                .put("nickname", JSONObject.NULL)
        } else if (!mutation.add && existing >= 0) {
            // Only the first row with that id is removed.
            channels.removeAt(existing)
        }
    }
    result.put("channels", JSONArray().also { array -> channels.forEach(array::put) })
    return result
}

internal fun JSONObject.parseEnvelope(): Pair<Long, JSONObject>? {
    // Accepts a body wrapped in "current" or a bare envelope; missing favorites yields null and a
    // missing revision reads as 0.
    val current = optJSONObject("current") ?: this
    val favorites = current.optJSONObject("favorites") ?: return null
    return current.optLong("revision", 0L) to favorites.copy()
}

/**
 * Default document used when nothing is cached and whenever state is reset.
 */
internal fun emptyFavorites(): JSONObject = JSONObject()
    .put("channels", JSONArray())
    .put("categories", JSONArray())
    .put("collapsed_categories", JSONArray())
    .put("hide_muted_channels", false)
    .put("is_muted", false)

/**
 * Deep copy by a serialize and parse round trip, so later changes never reach the source.
 */
private fun JSONObject.copy(): JSONObject = JSONObject(toString())
