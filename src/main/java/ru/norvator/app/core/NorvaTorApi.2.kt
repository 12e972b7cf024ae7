package ru.norvator.app.core

class NorvaTorApi {

    suspend fun fetchGuilds(token: String): List<NorvaTorGuild> {
        val bootstrap = bootstrap()
        return requestArray("/users/@me/guilds", "GET", token)
            .mapObjects { parseGuild(it, bootstrap) }
    }

    suspend fun fetchPrivateChannels(token: String): List<NorvaTorChannel> {
        val bootstrap = bootstrap()
        // Channels are ordered by type, then case-insensitive name, with id breaking ties so equal
        // names keep a fixed order.
        return requestArray("/users/@me/channels", "GET", token)
            .mapObjects { parseChannel(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.name.lowercase() }, { it.id }))
    }

    suspend fun fetchRelationships(token: String): List<NorvaTorRelationship> {
        val bootstrap = bootstrap()
        // There is no id tiebreak here, but the sort is stable, so entries with equal type and
        // username keep the server's order.
        return requestArray("/users/@me/relationships", "GET", token)
            .mapObjects { parseRelationship(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.user.username.lowercase() }))
    }

    suspend fun fetchGuildChannels(token: String, guildId: String): List<NorvaTorChannel> {
        val bootstrap = bootstrap()
        return requestArray("/guilds/$guildId/channels", "GET", token)
            .mapObjects { parseChannel(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.name.lowercase() }, { it.id }))
    }

    suspend fun fetchChannel(token: String, channelId: String): NorvaTorChannel {
        val bootstrap = bootstrap()
        val json = requestObject(path = "/channels/$channelId", method = "GET", token = token)
        return parseChannel(json, bootstrap)
    }

    suspend fun fetchMessages(
        token: String,
        channelId: String,
        currentUserId: String,
        limit: Int = 50,
        before: String? = null,
    ): List<NorvaTorMessage> {
        val bootstrap = bootstrap()
        // The server accepts between 1 and 100 messages per page.
        val pageSize = limit.coerceIn(1, 100)
        // The before cursor is encoded and appended with "&" only when given; with null the query
        // carries the limit alone.
        val beforeQuery = before?.let { "&before=${encodeQueryComponent(it)}" } ?: ""
        // For example, limit 150 and before "12" give "limit=100&before=12".
        val query = "limit=$pageSize$beforeQuery"
        // Messages are sorted by timestamp, oldest first, whatever order the page arrives in.
        return requestArray("/channels/$channelId/messages?$query", "GET", token)
            .mapObjects { parseMessage(it, bootstrap, currentUserId) }
            .sortedBy { it.timestamp }
    }

    suspend fun sendTyping(token: String, channelId: String) {
        requestWithoutBody("/channels/$channelId/typing", "POST", token)
    }

    suspend fun fetchMessage(
        token: String,
        channelId: String,
        messageId: String,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        val json = requestObject(path = "/channels/$channelId/messages/$messageId", method = "GET", token = token)
        return parseMessage(json, bootstrap, currentUserId)
    }
}
