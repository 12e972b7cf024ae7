package ru.norvator.app.core

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Chat-call, pin, forward, invite, sticker and GIF-catalogue calls. Members used here and declared
// elsewhere in NorvaTorApi:
//   suspend fun bootstrap(force: Boolean = false): NorvaTorBootstrap
//   suspend fun requestObject(path: String?, url: String?, method: String, token: String?, body: JSONObject?): JSONObject
//   suspend fun requestArray(path: String, method: String, token: String?): JSONArray
//   private suspend fun requestArrayUrl(url: String, token: String?): JSONArray
//   suspend fun requestWithoutBody(path: String, method: String, token: String?)
//   suspend fun execute(path: String?, url: String?, method: String, token: String?, body: JSONObject?, purpose: NorvaTorEndpointPolicy.Purpose): Any?
//   private fun tenorLocale(): String
class NorvaTorApi {
    /**
     * Volatile so a list stored by one coroutine's thread is seen by calls running on other
     * threads.
     */
    @Volatile
    private var cachedLocalGifs: List<NorvaTorTenorGif>? = null

    suspend fun ringChannelCall(
        token: String,
        channelId: String,
        recipients: List<String>,
    ) {
        val body = JSONObject()
        // With no recipients the request still sends an empty JSON object, not a missing body.
        if (recipients.isNotEmpty()) body.put("recipients", JSONArray(recipients))
        requestObject("/channels/$channelId/call/ring", token = token, method = "POST", body = body)
    }

    suspend fun stopRingingChannelCall(
        token: String,
        channelId: String,
        recipients: List<String> = emptyList(),
    ) {
        val body = JSONObject()
        if (recipients.isNotEmpty()) body.put("recipients", JSONArray(recipients))
        requestObject("/channels/$channelId/call/stop-ringing", token = token, method = "POST", body = body)
    }

    suspend fun pinMessage(
        token: String,
        channelId: String,
        messageId: String,
    ) {
        requestWithoutBody("/channels/$channelId/pins/$messageId", "PUT", token)
    }

    suspend fun forwardMessage(
        token: String,
        targetChannelId: String,
        sourceMessageId: String,
        sourceChannelId: String,
        sourceGuildId: String?,
        currentUserId: String,
    ): NorvaTorMessage {
        // The bootstrap is needed to parse the returned message.
        val bootstrap = bootstrap()
        // The nonce is a random UUID without dashes: 36 characters minus 4 dashes leaves 32 hex
        // digits, so take(32) keeps them all.
        val body =
            JSONObject()
                .put("content", "")
                .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
                .put(
                    "message_reference",
                    JSONObject()
                        .put("message_id", sourceMessageId)
                        .put("channel_id", sourceChannelId)
                        .put("type", 1),
                )
                .put("flags", 1)
        // A null or blank guild leaves guild_id out of message_reference entirely.
        if (!sourceGuildId.isNullOrBlank()) {
            body.getJSONObject("message_reference").put("guild_id", sourceGuildId)
        }
        val response = requestObject("/channels/$targetChannelId/messages", token = token, method = "POST", body = body)
        return response.parseMessage(bootstrap, currentUserId)
    }

    suspend fun createInvite(
        token: String,
        channelId: String,
        maxAgeSeconds: Int = 86_400,
    ): String {
        // The default max_age of 86_400 seconds is 24 hours.
        val response =
            requestObject(
                path = "/channels/$channelId/invites",
                method = "POST",
                token = token,
                body = JSONObject().put("max_age", maxAgeSeconds),
            )
        // A response without "code" makes getString throw JSONException.
        return response.getString("code")
    }

    suspend fun fetchGuildStickers(
        token: String,
        guildId: String,
    ): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        val array = requestArray("/guilds/$guildId/stickers", "GET", token)
        return array.mapObjects { it.parseGuildSticker(bootstrap, guildId) }
    }

    suspend fun fetchFeaturedGifs(): NorvaTorTenorFeatured {
        // Featured GIFs are the first 120 catalogue entries.
        val local = loadLocalGifs().take(120)
        return NorvaTorTenorFeatured(local)
    }

    suspend fun searchGifs(query: String): List<NorvaTorTenorGif> =
        searchLocalGifs(loadLocalGifs(), query)

    // Loads the GIF catalogue once and keeps it for later calls.
    private suspend fun loadLocalGifs(): List<NorvaTorTenorGif> {
        // Once a non-empty list is stored, later calls return it without any network request.
        cachedLocalGifs?.let { return it }
        val body =
            execute(
                url = "https://catalog.example/web/gif-library/catalog.json",
                method = "GET",
                purpose = NorvaTorEndpointPolicy.Purpose.GifCatalog,
            ) as String
        // Parsing runs on Dispatchers.Default so the caller's dispatcher is not held during it.
        val gifs = withContext(Dispatchers.Default) { parseLocalGifCatalog(body) }
        // An empty catalogue throws before it is stored, so the cache stays null and the next call
        // fetches again instead of keeping an empty list.
        if (gifs.isEmpty()) throw IOException("GIF library is empty")
        cachedLocalGifs = gifs
        return gifs
    }

    suspend fun fetchFeaturedStickers(token: String): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        val url = "${bootstrap.apiBaseUrl}/tenor/stickers/featured?locale=${tenorLocale().encodeQueryComponent()}"
        val root = requestObject(url = url, method = "GET", token = token)
        // A response without "gifs" gives an empty list, not an error.
        val array = root.optJSONArray("gifs") ?: return emptyList()
        return array.mapObjects { it.toTenorFeaturedSticker() }
    }

    suspend fun searchStickers(
        token: String,
        query: String,
    ): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        // The query is encoded so spaces and '&' cannot break the query string.
        val encodedQuery = query.encodeQueryComponent()
        val url =
            "${bootstrap.apiBaseUrl}/tenor/stickers/search?q=$encodedQuery&locale=${tenorLocale().encodeQueryComponent()}"
        val array = requestArrayUrl(url, token = token)
        return array.mapObjects { it.toTenorFeaturedSticker() }
    }

}
