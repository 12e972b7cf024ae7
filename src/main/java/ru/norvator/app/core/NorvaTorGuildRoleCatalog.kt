/*
 * Caches each guild's role JSON from gateway events for a single owner token, keyed by guild id
 * and then role id. A READY event claims ownership and rebuilds the cache, later events from that
 * token patch it, and events from any other token are ignored. All public methods share one lock
 * through @Synchronized.
 */
package ru.norvator.app.core

import org.json.JSONArray
import org.json.JSONObject

internal object NorvaTorGuildRoleCatalog {
    /**
     * Roles are stored as JSON strings and parsed into new JSONObjects on every read, so callers
     * never hold cached objects; LinkedHashMap keeps the payload's role order.
     */
    private val guildRoles = mutableMapOf<String, LinkedHashMap<String, String>>()
    private var ownerToken: String? = null
    private var hasReady = false
    // Сбрасывается в markUnsynchronized; пока не придёт READY или RESUMED,
    // roles() возвращает null.
    private var synchronizedWithGateway = false

    @Synchronized
    fun roles(token: String, guildId: String): List<JSONObject>? {
        // Null means the cache cannot be trusted for this token; an unknown guild also gives null,
        // while a guild with an empty roles array gives an empty list.
        if (ownerToken != token || !hasReady || !synchronizedWithGateway) return null
        return guildRoles[guildId]?.values?.map(::JSONObject)
    }

    @Synchronized
    fun clear(token: String?) {
        // Only the owning token can clear; a null token clears only when no owner is set.
        if (ownerToken != token) return
        ownerToken = null
        hasReady = false
        synchronizedWithGateway = false
        guildRoles.clear()
    }

    @Synchronized
    fun markUnsynchronized(token: String?) {
        if (ownerToken == token) synchronizedWithGateway = false
    }

    @Synchronized
    fun onGateway(token: String?, type: String, payload: JSONObject) {
        if (token.isNullOrBlank()) return
        if (type == "READY") {
            ownerToken = token
            hasReady = true
            synchronizedWithGateway = true
            guildRoles.clear()
            // Guilds that are unavailable, lack a roles array or have no id never enter the cache.
            payload.optJSONArray("guilds").objects().forEach(::replaceGuild)
            return
        }
        // Non-READY events before any READY, or from a different token, are dropped.
        if (ownerToken != token || !hasReady) return
        when (type) {
            "RESUMED" -> synchronizedWithGateway = true
            "GUILD_CREATE" -> replaceGuild(payload)
            "GUILD_DELETE" -> guildRoles.remove(payload.optString("id").ifBlank { payload.optString("guild_id") })
            "GUILD_ROLE_CREATE", "GUILD_ROLE_UPDATE" ->
                payload.optJSONObject("role")?.let { mergeRoles(payload.optString("guild_id"), listOf(it)) }
            "GUILD_ROLE_UPDATE_BULK" -> mergeRoles(payload.optString("guild_id"), payload.optJSONArray("roles").objects())
            "GUILD_ROLE_DELETE" -> guildRoles[payload.optString("guild_id")]?.remove(payload.optString("role_id"))
        }
    }

    private fun replaceGuild(payload: JSONObject) {
        // The id falls back to properties.id when the top-level id is blank.
        val id = payload.optString("id").ifBlank { payload.optJSONObject("properties")?.optString("id").orEmpty() }
        if (id.isBlank()) return
        val roles = payload.optJSONArray("roles")
        // Сервер без списка ролей убирается из каталога.
        if (payload.optBoolean("unavailable") || roles == null) {
            guildRoles.remove(id)
            return
        }
        // The guild's role map is replaced wholesale; roles without an id are skipped, and for
        // duplicate ids the last one wins.
        guildRoles[id] = LinkedHashMap<String, String>().also { map ->
            roles.objects().filter { it.optString("id").isNotBlank() }
                .forEach { map[it.getString("id")] = it.toString() }
        }
    }

    private fun mergeRoles(guildId: String, changed: List<JSONObject>) {
        // Role events for a guild not in the cache are ignored rather than creating an entry.
        val target = guildRoles[guildId] ?: return
        changed.filter { it.optString("id").isNotBlank() }
            .forEach { target[it.getString("id")] = it.toString() }
    }

    private fun JSONArray?.objects(): List<JSONObject> {
        val array = this ?: return emptyList()
        // Null slots and elements that are not objects are skipped.
        return List(array.length()) { array.optJSONObject(it) }.mapNotNull { it }
    }
}
