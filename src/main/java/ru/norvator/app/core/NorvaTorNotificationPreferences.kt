/*
 * Caches one account's notification settings from gateway events and decides whether an incoming
 * message should notify. onGateway rebuilds all state on READY, then keeps guild defaults, the
 * current user's roles and channel parents up to date, while settings holds raw JSON per guild
 * key. selected and shouldNotify read that state through rule and isMuted. save patches the server
 * and folds the reply back in through applyResponse. Every visible change bumps revision, and
 * readers give neutral answers until a READY for the same token has arrived and the connection
 * counts as synchronized.
 */
package ru.norvator.app.core

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.ui.l10n

internal object NorvaTorNotificationPreferences {
    /**
     * Counter that is incremented on every observable change, so collectors can re-read the state
     * whenever the value differs.
     */
    private val _revision = MutableStateFlow(0L)
    val revision = _revision.asStateFlow()
    /**
     * Token whose READY built the current state; events and queries carrying any other token are
     * ignored.
     */
    private var ownerToken: String? = null
    private var currentUserId: String? = null
    private var ready = false
    private var synchronizedWithGateway = false
    /**
     * Maps a guild key (see key) to the serialized settings JSON. Readers parse a fresh JSONObject
     * each time, so callers can never alter the stored state.
     */
    private var settings = emptyMap<String, String>()
    /**
     * Per-guild default level, used as the last fallback in shouldNotify when every rule says 3.
     */
    private val guildDefaults = mutableMapOf<String, Int>()
    /**
     * The current user's role ids per guild, used to match role mentions.
     */
    private val guildRoles = mutableMapOf<String, Set<String>>()
    /**
     * Maps a channel id to its parent id, so a parent's mute or level applies to its child
     * channels.
     */
    private val parents = mutableMapOf<String, String>()
    private val saveMutex = Mutex()

    @Synchronized
    fun clear() {
        ownerToken = null
        currentUserId = null
        ready = false
        synchronizedWithGateway = false
        settings = emptyMap()
        guildDefaults.clear()
        guildRoles.clear()
        parents.clear()
        // The bump lets observers switch to the not-ready state.
        _revision.value += 1
    }

    @Synchronized
    fun onGateway(
        token: String?,
        type: String,
        payload: JSONObject,
    ) {
        if (token.isNullOrBlank()) return
        if (type == "READY") {
            // Resetting first ensures state from an earlier token or session never mixes with the
            // new one.
            clear()
            ownerToken = token
            currentUserId = payload.optJSONObject("user")?.optString("id")
            val values = payload.optJSONArray("user_guild_settings")
            // Entries are keyed through key, so an entry whose guild_id is missing, "null" or "0"
            // lands under "@me".
            settings = objects(values).associateBy({ key(it.optString("guild_id")) }, JSONObject::toString)
            objects(payload.optJSONArray("guilds")).forEach(::rememberGuild)
            ready = true
            synchronizedWithGateway = true
            _revision.value += 1
            return
        }
        if (!ready || ownerToken != token) return
        when (type) {
            "GUILD_CREATE", "GUILD_UPDATE" -> rememberGuild(payload)
            "CHANNEL_CREATE", "CHANNEL_UPDATE" -> rememberParent(payload)
            "CHANNEL_DELETE" -> parents.remove(payload.optString("id"))
            "GUILD_MEMBER_UPDATE" -> {
                // The member id may be at the top level as user_id or nested under user; both
                // forms are checked.
                val user = payload.optString("user_id").ifBlank { payload.optJSONObject("user")?.optString("id").orEmpty() }
                if (user == currentUserId) guildRoles[payload.optString("guild_id")] = strings(payload.optJSONArray("roles"))
            }
            "USER_GUILD_SETTINGS_UPDATE" -> applyResponse(token, payload)
            "RESUMED" -> {
                synchronizedWithGateway = true
                _revision.value += 1
            }
        }
    }

    @Synchronized
    fun markUnsynchronized(token: String?) {
        // Bumps revision only on an actual change; only RESUMED or a new READY makes isReady true
        // again.
        if (token == ownerToken && synchronizedWithGateway) {
            synchronizedWithGateway = false
            _revision.value += 1
        }
    }

    @Synchronized
    fun isReady(token: String?): Boolean = ready && synchronizedWithGateway && token == ownerToken && token != null

    @Synchronized
    fun selected(
        token: String?,
        guildId: String?,
        channelId: String? = null,
    ): NorvaTorNotificationLevel {
        // A mute always wins over the stored level. For example,
        // {"muted":true,"message_notifications":0} yields None.
        if (!isReady(token)) return NorvaTorNotificationLevel.Inherit
        val rule = rule(guildId, channelId)
        if (isMuted(rule)) return NorvaTorNotificationLevel.None
        // Picks the entry whose wireValue equals the stored value, which defaults to 3 when the
        // field is absent; no match yields Inherit.
        return NorvaTorNotificationLevel.entries.firstOrNull { it.wireValue == rule.optInt("message_notifications", 3) }
            ?: NorvaTorNotificationLevel.Inherit
    }

    @Synchronized
    fun snapshot(
        token: String,
        guildId: String?,
    ): JSONObject {
        check(isReady(token)) { l10n("Идёт загрузка параметров уведомлений.").toString() }
        // Returns a fresh parse, so edits made by save stay local until the server replies.
        return JSONObject(settings[key(guildId)] ?: "{}")
    }

    suspend fun save(
        api: NorvaTorApi,
        token: String,
        guildId: String?,
        channelId: String?,
        level: NorvaTorNotificationLevel,
        sessionStillCurrent: () -> Boolean,
    ) {
        saveMutex.withLock {
            if (!(sessionStillCurrent() && isReady(token))) {
                throw IOException(l10n("Вход в аккаунт изменился. Откройте настройки снова."))
            }
            // The snapshot is only needed to rebuild channel_overrides.
            val base = snapshot(token, guildId)
            var body = JSONObject()
                .put("message_notifications", level.wireValue)
                .put("muted", level == NorvaTorNotificationLevel.None)
                .put("mute_config", JSONObject.NULL)
            // For a channel, the full overrides object is sent with only this channel's entry
            // replaced and its collapsed flag kept. For base {"A":{..},"B":{..}} and channel B,
            // the body becomes {"channel_overrides":{"A":{..},"B":{new fields, collapsed}}}.
            if (channelId != null) {
                val overrides = base.optJSONObject("channel_overrides") ?: JSONObject()
                val current = overrides.optJSONObject(channelId) ?: JSONObject()
                overrides.put(
                    channelId,
                    body.put("collapsed", current.optBoolean("collapsed", false)),
                )
                body = JSONObject().put("channel_overrides", overrides)
            }
            // Rechecked just before the request, so a session change while the body was built
            // aborts without sending.
            if (!(sessionStillCurrent() && isReady(token))) {
                throw IOException(l10n("Соединение или сеанс изменились. Восстановите связь и повторите попытку."))
            }
            val scope = guildId ?: "@me"
            val response =
                api.requestObject("/users/@me/guilds/$scope/settings", method = "PATCH", token = token, body = body)
            // A reply is applied only if the session is still current; applyResponse also drops it
            // when the token changed.
            if (sessionStillCurrent()) applyResponse(token, response)
        }
    }

    @Synchronized
    fun applyResponse(
        token: String,
        response: JSONObject,
    ) {
        if (!ready || ownerToken != token) return
        val settingsKey = key(response.optString("guild_id"))
        // Example: if stored version is 7 and the response has 5, it is dropped. A response
        // without a version always replaces the entry.
        val current = settings[settingsKey]?.let(::JSONObject)
        // Ignore responses older than the settings already stored.
        if (response.has("version") && current != null && response.optLong("version") < current.optLong("version")) return
        settings = settings + (settingsKey to response.toString())
        _revision.value += 1
    }

    @Synchronized
    fun shouldNotify(
        token: String?,
        payload: JSONObject,
        userId: String?,
    ): Boolean {
        // Any missing identity, or state belonging to another token, means no notification.
        if (!ready || token == null || token != ownerToken || userId == null) return false
        // Message flagged as suppressing notifications.
        if (payload.optLong("flags") and (1L shl 12) != 0L) return false
        // A blank guild_id or the literal "null" means a message outside any guild.
        val guildId = payload.optString("guild_id").takeIf { it.isNotBlank() && it != "null" }
        val channelId = payload.optString("channel_id")
        val guild = rule(guildId, null)
        val channel = rule(guildId, channelId)
        // The parent rule is consulted only when parents knows the channel.
        val parent = parents[channelId]?.let { rule(guildId, it) }
        if (isMuted(guild) || isMuted(channel) || (parent != null && isMuted(parent))) return false
        // A value of 3 means "inherit": fall back from channel to parent, guild and guild default.
        var mode = channel.optInt("message_notifications", 3)
        if (mode == 3) mode = parent?.optInt("message_notifications", 3) ?: 3
        if (mode == 3) mode = guild.optInt("message_notifications", 3)
        // Example: channel 3, no parent, guild 3 and no stored default gives 0, so the message
        // notifies.
        if (mode == 3) mode = guildId?.let { guildDefaults[it] } ?: 0
        if (mode == 2) return false
        // Every mode other than 1 or 2 notifies at once; mode 1 notifies only when one of the
        // conditions below holds.
        if (mode != 1) return true
        // Without a guild, channel_type 1 or 3 (1 when absent) always notifies.
        if (guildId == null && payload.optInt("channel_type", 1) in setOf(1, 3)) return true
        if (objects(payload.optJSONArray("mentions")).any { it.optString("id") == userId }) return true
        if (payload.optBoolean("mention_everyone") && !guild.optBoolean("suppress_everyone")) return true
        // A role mention counts only when suppress_roles is off and a mentioned role is among the
        // user's roles in that guild.
        return !guild.optBoolean("suppress_roles") &&
            strings(payload.optJSONArray("mention_roles")).any { it in (guildId?.let(guildRoles::get).orEmpty()) }
    }

    /**
     * With a null channelId, returns the guild-level rule. Otherwise it returns that channel's
     * override, or an empty object whose reads fall back to defaults (level 3, not muted).
     */
    private fun rule(
        guildId: String?,
        channelId: String?,
    ): JSONObject {
        val guild = JSONObject(settings[key(guildId)] ?: "{}")
        channelId ?: return guild
        return guild.optJSONObject("channel_overrides")?.optJSONObject(channelId) ?: JSONObject()
    }

    private fun rememberGuild(guild: JSONObject) {
        // Fields may be nested under properties; the id is taken from the top level first.
        val inner = guild.optJSONObject("properties") ?: guild
        val id = guild.optString("id").ifBlank { inner.optString("id") }.takeIf(String::isNotBlank) ?: return
        // The default is overwritten only when present, so partial updates keep the old value.
        if (inner.has("default_message_notifications")) {
            guildDefaults[id] = inner.optInt("default_message_notifications", 0)
        }
        objects(guild.optJSONArray("members")).firstOrNull {
            val member = it.optString("user_id").ifBlank { it.optJSONObject("user")?.optString("id").orEmpty() }
            member == currentUserId
        }?.let { guildRoles[id] = strings(it.optJSONArray("roles")) }
        objects(guild.optJSONArray("channels")).forEach(::rememberParent)
    }

    private fun rememberParent(channel: JSONObject) {
        val id = channel.optString("id")
        // A channel without a parent_id key leaves the mapping unchanged; an explicit blank or
        // "null" removes it.
        if (!channel.has("parent_id")) return
        val parent = channel.optString("parent_id").takeIf { it.isNotBlank() && it != "null" }
        if (parent == null) parents.remove(id) else parents[id] = parent
    }

    private fun isMuted(rule: JSONObject): Boolean {
        if (!rule.optBoolean("muted")) return false
        // Muted with no end time means muted indefinitely; an end time in the future keeps it
        // muted; an unparseable time also counts as muted.
        val ends = rule.optJSONObject("mute_config")?.optString("end_time")
        if (ends.isNullOrBlank() || ends == "null") return true
        return runCatching { Instant.parse(ends).isAfter(Instant.now()) }.getOrDefault(true)
    }

    private fun key(value: String?): String = value?.takeUnless { it.isBlank() || it == "null" || it == "0" } ?: "@me"

    private fun objects(array: JSONArray?): List<JSONObject> = buildList {
        // Elements that are not objects are skipped.
        if (array != null) repeat(array.length()) { array.optJSONObject(it)?.let(::add) }
    }

    /**
     * Duplicate ids collapse into one set entry.
     */
    private fun strings(array: JSONArray?): Set<String> = buildList {
        if (array != null) repeat(array.length()) { add(array.optString(it)) }
    }.toSet()
}
