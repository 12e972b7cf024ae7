package ru.norvator.app.core

import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.ui.l10n

class NorvaTorApi {

    companion object {
        private const val MAX_SEARCH_QUERY_LENGTH = 1024
        private const val SEARCH_INDEXING_CODE = "CHANNEL_INDEXING"
    }

    suspend fun searchMessages(
        token: String,
        channelId: String,
        guildId: String?,
        content: String,
        has: String?,
        page: Int,
        currentUserId: String?,
        pageSize: Int = 25,
    ): NorvaTorSearchPage {
        // The limit applies to the untrimmed text, so surrounding spaces count toward 1024.
        require(content.length <= MAX_SEARCH_QUERY_LENGTH) {
            l10n("Запрос должен содержать не более $MAX_SEARCH_QUERY_LENGTH символов.").toString()
        }
        val bootstrap = bootstrap()
        // Values outside 1..25 are clamped, so 100 becomes 25 and 0 becomes 1.
        val perPage = pageSize.coerceIn(1, 25)
        val body = JSONObject()
            .put("scope", "current")
            .put("hits_per_page", perPage)
            .put("page", page)
            .put("sort_by", "timestamp")
            .put("sort_order", "desc")
            .apply {
                // When a guild is given it sets the search context and the channel id is not sent.
                if (guildId != null) put("context_guild_id", guildId) else put("context_channel_id", channelId)
                // Blank text is left out so the search relies on the other filters alone.
                if (content.isNotBlank()) put("content", content.trim())
                has?.let { put("has", JSONArray().put(it)) }
            }
        val response = requestObject("/search/messages", method = "POST", token = token, body = body)
        // An indexing reply has no "messages" array, so it becomes an empty page flagged as
        // indexing instead of reaching getJSONArray, which would throw.
        if (response.optString("code") == SEARCH_INDEXING_CODE || response.optBoolean("indexing")) {
            return NorvaTorSearchPage(
                messages = emptyList(),
                total = 0,
                page = page,
                hitsPerPage = perPage,
                indexing = true,
            )
        }
        return NorvaTorSearchPage(
            messages = response.getJSONArray("messages").mapObjects { messageFromApi(it, bootstrap, currentUserId) },
            total = response.getInt("total"),
            page = response.optInt("page", page),
            hitsPerPage = response.optInt("hits_per_page", perPage),
        )
    }

    suspend fun fetchPinnedMessages(
        token: String,
        channelId: String,
        currentUserId: String?,
        before: String? = null,
        limit: Int = 25,
    ): NorvaTorPinsPage {
        val bootstrap = bootstrap()
        // Values outside 1..50 are clamped, so 0 becomes 1 and 80 becomes 50.
        val pageSize = limit.coerceIn(1, 50)
        val cursor = before?.let { "&before=${encodeQueryComponent(it)}" }.orEmpty()
        val response = requestObject(
            "/channels/$channelId/messages/pins?limit=$pageSize$cursor",
            method = "GET",
            token = token,
        )
        val items = response.getJSONArray("items")
        return NorvaTorPinsPage(
            pins = items.mapObjects { messageFromApi(it, bootstrap, currentUserId) },
            nextCursor = items.optJSONObject(items.length() - 1)?.optString("pinned_at"),
            hasMore = response.optBoolean("has_more"),
        )
    }

    suspend fun fetchGuildMembers(token: String, guildId: String): List<NorvaTorGuildMember> {
        val bootstrap = bootstrap()
        return requestArray("/guilds/$guildId/members", "GET", token).mapObjects { member ->
            val bot = member.optBoolean("bot")
            // The name falls back from display name to nickname, then username, then a fixed label
            // that differs for bots.
            val name = member.optString("display_name")
                .ifBlank { member.optString("nickname") }
                .ifBlank { if (bot) member.optString("username", "NorvaTor bot").ifBlank { "NorvaTor bot" } else member.optString("username", "Пользователь NorvaTor").ifBlank { "Пользователь NorvaTor" } }
            NorvaTorGuildMember(
                userId = member.getString("user_id"),
                displayName = name,
                username = member.optString("username", name).ifBlank { name },
                about = member.optString("about").takeIf { it.isNotBlank() },
                avatarUrl = norvaTorAssetUrl(bootstrap, member, "avatar_url", "avatar", "avatar_id"),
                avatarDecorationUrl = norvaTorDecorationUrl(bootstrap, member.optJSONObject("avatar_decoration")),
                presence = bootstrap.resolveStoredStatus(member.optString("status")).toPresenceUi(),
                role = member.optString("role_name")
                    .ifBlank { member.optString("role") }
                    .ifBlank { if (bot) "App" else member.optString("permission_role_name") }
                    .takeIf { it.isNotBlank() },
            )
        }
    }

    suspend fun acknowledgeMessage(token: String, channelId: String, messageId: String) {
        requestObject(
            "/channels/$channelId/messages/$messageId/ack",
            method = "POST",
            token = token,
            body = JSONObject().put("mention_count", 0),
        )
    }

    suspend fun createGuild(token: String, name: String): String {
        // The length is measured after trimming, so " a " is rejected.
        require(name.trim().length in 2..100) {
            l10n("Название сервера должно содержать от 2 до 100 символов.").toString()
        }
        return requestObject(
            "/guilds",
            method = "POST",
            token = token,
            body = JSONObject().put("name", name.trim()),
        ).getString("id")
    }

    suspend fun acceptInvite(token: String, invite: String): Pair<String?, String?> {
        // The code is the last path piece with the query and trailing slash removed, so
        // "x/invite/Ab_12/" gives "Ab_12".
        val code = invite.trim().trimEnd('/').substringBefore('?').substringAfterLast('/')
        require(code.matches(Regex("[A-Za-z0-9_-]{2,128}"))) {
            l10n("Введите код или ссылку приглашения.").toString()
        }
        val response = requestObject("/invites/${encodePathSegment(code)}", method = "POST", token = token)
        // Blank ids are returned as null.
        return response.optJSONObject("guild")?.optString("id")?.takeIf { it.isNotBlank() } to
            response.optJSONObject("channel")?.optString("id")?.takeIf { it.isNotBlank() }
    }

    suspend fun fetchUserProfile(
        token: String,
        userId: String,
        guildId: String? = null,
    ): NorvaTorUserProfile {
        val bootstrap = bootstrap()
        val query = buildList {
            guildId?.takeIf { it.isNotBlank() }?.let { add("guild_id=${encodeQueryComponent(it)}") }
            add("with_mutual_friends=true")
            add("with_mutual_guilds=true")
        }.joinToString("&")
        // The two with_ flags are always added, so the path always gets a "?".
        val path = "/users/$userId/profile" + if (query.isBlank()) "" else "?$query"
        return parseUserProfile(requestObject(path, method = "GET", token = token), bootstrap)
    }
}
