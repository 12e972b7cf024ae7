/*
 * Wraps the chat server's JSON HTTP API for the Android client: sign-in, profile, guilds,
 * channels, messages, search, pins, invites, stickers, GIFs, voice notes and file uploads. Most
 * calls first await bootstrap(), which fetches and caches the server's endpoint set or a fixed
 * fallback. They then go through requestObject, requestArray or requestWithoutBody into execute,
 * or through requestMultipartObject into executeMultipart. Those two resolve a path against the
 * cached API base, pass the URL to endpointPolicy, run the blocking OkHttp call on Dispatchers.IO
 * and turn non-2xx replies into NorvaTorApiException. The bootstrap result and the GIF catalogue
 * live in volatile fields shared by all callers of one instance.
 */
package ru.norvator.app.core

import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.push.NorvaTorPushTarget
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

/**
 * Holds no per-user state: the auth token is passed into each call and sent as-is in the
 * Authorization header, so one instance can serve any signed-in session.
 */
class NorvaTorApi {
    /**
     * Null until the first bootstrap() finishes; after that it holds either the parsed server
     * config or the fallback, and only a forceRefresh call replaces it.
     */
    @Volatile
    private var cachedBootstrap: NorvaTorBootstrap? = null
    /**
     * Filled only by a successful, non-empty catalogue load, so a failed or empty load leaves it
     * null and the next GIF call downloads again.
     */
    @Volatile
    private var cachedLocalGifs: List<NorvaTorTenorGif>? = null
    /**
     * Shared by bootstrap parsing, execute and executeMultipart, so every URL this class resolves,
     * including the server-supplied endpoints, is checked against the same origin-based policy.
     */
    internal val endpointPolicy = NorvaTorEndpointPolicy("https://app.example")

    private fun fallbackBootstrap(): NorvaTorBootstrap {
        return NorvaTorBootstrap(
            apiBaseUrl = "https://app.example/api/v1",
            mediaBaseUrl = "https://app.example/media",
            gatewayUrl = "https://app.example".replaceFirst("https://", "wss://") + "/gateway?v=1",
            webAppUrl = "https://app.example",
            voiceEnabled = true
        )
    }

    /**
     * Returns the cached config unless forceRefresh is set, else makes at most two fetch attempts
     * and falls back to fallbackBootstrap(). The fallback is cached too, so after an outage the
     * app keeps using it until some caller forces a refresh. Two coroutines that both find the
     * cache empty each fetch, and whichever finishes last writes the field.
     */
    suspend fun bootstrap(forceRefresh: Boolean = false): NorvaTorBootstrap {
        cachedBootstrap?.takeIf { !forceRefresh }?.let { return it }
        repeat(2) { attempt ->
            try {
                // Passing an explicit URL lets execute skip its path branch, which would call
                // bootstrap() again to get the API base; the anonymous GET of bootstrapUrl is also
                // what execute checks under the Bootstrap purpose.
                val json = requestObject(url = bootstrapUrl, method = "GET")
                val endpoints = json.getJSONObject("endpoints")
                val features = json.getJSONObject("features")
                // A missing value gives 25 MB; the clamp keeps the limit in 1..10240, so 0 becomes
                // 1 and 50000 becomes 10240.
                val attachmentMaxSizeMb = json.optInt("attachment_max_size_mb", 25)
                    .coerceIn(1, 10_240)
                val nativePush = json.optJSONObject("native_push")
                // The app_ids array, when absent, becomes an empty list rather than null; a
                // missing native_push object makes the enabled flag false and the provider and
                // environment null.
                val nativePushEnabled = NorvaTorPushTarget("ru.norvator.app", "production").enabledByBootstrap(
                    true,
                    nativePush?.optBoolean("enabled") == true,
                    nativePush?.optString("provider"),
                    nativePush?.optString("environment"),
                    nativePush?.optJSONArray("app_ids")
                        ?.let { ids -> (0 until ids.length()).map { ids.optString(it) } }
                        .orEmpty(),
                )
                val bootstrap = NorvaTorBootstrap(
                    // Every endpoint has to pass the endpoint policy before it is used.
                    apiBaseUrl = "${endpointPolicy.requireAllowed(
                        endpoints.getString("api"), NorvaTorEndpointPolicy.Purpose.ApiBase
                    ).trimEnd('/')}/v1",
                    mediaBaseUrl = endpointPolicy.requireAllowed(
                        endpoints.getString("media"), NorvaTorEndpointPolicy.Purpose.Media
                    ).trimEnd('/'),
                    gatewayUrl = endpointPolicy.requireAllowed(
                        endpoints.getString("gateway"), NorvaTorEndpointPolicy.Purpose.Gateway
                    ),
                    webAppUrl = endpointPolicy.requireAllowed(
                        endpoints.getString("webapp"), NorvaTorEndpointPolicy.Purpose.WebApp
                    ),
                    voiceEnabled = features.optBoolean("voice_enabled", false),
                    nativePushEnabled = nativePushEnabled,
                    nativePushCapabilityKnown = true,
                    attachmentMaxSizeMb = attachmentMaxSizeMb,
                )
                // Storing and returning together means a parsed config is cached only after every
                // endpoint passed the policy and every required JSON key was present; any
                // exception in between counts as a failed attempt.
                return bootstrap.also { cachedBootstrap = it }
            } catch (error: Exception) {
                // Cancellation must propagate; without this rethrow a cancelled caller would be
                // logged as a failed attempt and then handed the fallback config.
                if (error is CancellationException) throw error
                NorvaTorCrashReporter.log("api", "bootstrap attempt ${attempt + 1} failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                // Waits 450 ms only between the first and second attempt; after the second failure
                // the loop ends at once and the fallback is used.
                if (attempt == 0) delay(450L)
            }
        }
        val fallback = fallbackBootstrap()
        NorvaTorCrashReporter.log("api", "bootstrap fallback -> configured application origin")
        cachedBootstrap = fallback
        return fallback
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, since spaces may be part of
     * it.
     */
    suspend fun login(email: String, password: String): NorvaTorLoginResult {
        val json = requestObject(
            path = "/auth/login",
            method = "POST",
            body = JSONObject()
                .put("email", email.trim())
                .put("password", password),
        )
        // When the server asks for MFA, the ticket and factor flags are read with opt calls, so
        // missing keys give an empty ticket and false flags; otherwise a missing token or user_id
        // throws a JSONException.
        return if (json.optBoolean("mfa", false)) {
            NorvaTorLoginResult.MfaRequired(
                ticket = json.optString("ticket"),
                totp = json.optBoolean("totp", false),
                sms = json.optBoolean("sms", false),
                webauthn = json.optBoolean("webauthn", false),
            )
        } else NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    /**
     * Second step after MfaRequired: the ticket from login() is sent unchanged with the trimmed
     * TOTP code, and the reply must hold token and user_id.
     */
    suspend fun loginTotp(ticket: String, code: String): NorvaTorLoginResult.Success {
        val json = requestObject(
            path = "/auth/login/mfa/totp",
            method = "POST",
            body = JSONObject()
                .put("ticket", ticket)
                .put("code", code.trim()),
        )
        return NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    /**
     * Returns the raw JSON of a pending QR sign-in so the caller can show it before decideQrLogin.
     */
    suspend fun inspectQrLogin(token: String, id: String): JSONObject =
        requestObject("/auth/qr/$id", method = "GET", token = token)

    suspend fun decideQrLogin(
        token: String,
        id: String,
        approved: Boolean,
        totpCode: String? = null,
    ) {
        requestObject(
            "/auth/qr/$id/decide",
            method = "POST",
            token = token,
            body = JSONObject().put("approved", approved).apply {
                // A null or blank TOTP code is left out of the body rather than sent empty.
                if (!totpCode.isNullOrBlank()) put("totp_code", totpCode.trim())
            }
        )
    }

    suspend fun requestPasswordReset(email: String) {
        requestObject(
            path = "/auth/forgot",
            method = "POST",
            body = JSONObject().put("email", email.trim()),
        )
    }

    /**
     * Text fields are trimmed, except the password; the consent flag is sent as a boolean, and a
     * successful registration returns a session just like login.
     */
    suspend fun register(request: NorvaTorRegisterRequest): NorvaTorLoginResult.Success {
        val json = requestObject(
            path = "/auth/register",
            method = "POST",
            body = JSONObject()
                .put("email", request.email.trim())
                .put("username", request.username.trim())
                .put("global_name", request.globalName.trim())
                .put("password", request.password)
                .put("date_of_birth", request.dateOfBirth.trim())
                .put("consent", request.consent)
                .apply {
                    // The beta code key is sent only when a non-blank code was entered.
                    if (!request.betaCode.isNullOrBlank()) {
                        put("beta_code", request.betaCode.trim())
                    }
                },
        )
        return NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    /**
     * The bootstrap is loaded before the request so the parser gets the same config the request
     * path was built from.
     */
    suspend fun fetchMe(token: String): NorvaTorUser {
        val bootstrap = bootstrap()
        return parseUser(requestObject("/users/@me", method = "GET", token = token), bootstrap)
    }

    suspend fun fetchFavorites(token: String): JSONObject =
        requestObject("/users/@me/favorites", method = "GET", token = token)

    /**
     * Sends the caller's revision number with the whole favorites object; the server's JSON reply
     * is returned unparsed.
     */
    suspend fun putFavorites(token: String, revision: Long, favorites: JSONObject): JSONObject =
        requestObject(
            "/users/@me/favorites",
            method = "PUT",
            token = token,
            body = JSONObject()
                .put("revision", revision)
                .put("favorites", favorites),
        )

    suspend fun fetchGuilds(token: String): List<NorvaTorGuild> {
        val bootstrap = bootstrap()
        return requestArray("/users/@me/guilds", "GET", token)
            .mapObjects { parseGuild(it, bootstrap) }
    }

    suspend fun fetchPrivateChannels(token: String): List<NorvaTorChannel> {
        val bootstrap = bootstrap()
        // Sorted by channel type, then lowercased name, then id; a channel with no name sorts as
        // an empty string, ahead of named ones of the same type.
        return requestArray("/users/@me/channels", "GET", token)
            .mapObjects { parseChannel(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.name.orEmpty().lowercase() }, { it.id }))
    }

    suspend fun fetchRelationships(token: String): List<NorvaTorRelationship> {
        val bootstrap = bootstrap()
        // Sorted by relationship type, then by lowercased username; entries without a user sort as
        // an empty name.
        return requestArray("/users/@me/relationships", "GET", token)
            .mapObjects { parseRelationship(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.user?.username.orEmpty().lowercase() }))
    }

    suspend fun fetchGuildChannels(token: String, guildId: String): List<NorvaTorChannel> {
        val bootstrap = bootstrap()
        return requestArray("/guilds/$guildId/channels", "GET", token)
            .mapObjects { parseChannel(it, bootstrap) }
            .sortedWith(compareBy({ it.type }, { it.name.orEmpty().lowercase() }, { it.id }))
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
        // The bootstrap is fetched once and reused for every message on the page.
        val bootstrap = bootstrap()
        // The server accepts between 1 and 100 messages per page.
        val pageSize = limit.coerceIn(1, 100)
        // The before cursor is URL-encoded and appended only when present, giving either limit=50
        // or limit=50&before=<id>.
        val beforeQuery = before?.let { "&before=${encodeQueryComponent(it)}" } ?: ""
        val query = "limit=$pageSize$beforeQuery"
        // Messages are sorted by when they were made (their ids' time), oldest first, whatever order the page arrives in.
        return requestArray("/channels/$channelId/messages?$query", "GET", token)
            .mapObjects { parseMessage(it, bootstrap, currentUserId) }
            .sortedWith(NorvaTorApiFetchMessagesComparator())
    }

    /**
     * Sends no body, so execute attaches an empty body for this POST.
     */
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

    /**
     * The query limit guards searchMessages before any network call; the indexing code is the
     * value the server's reply is compared with.
     */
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
        // Checked on the untrimmed text before the bootstrap or any request, so an overlong query
        // fails with IllegalArgumentException carrying the localized message.
        require(content.length <= MAX_SEARCH_QUERY_LENGTH) {
            l10n("Запрос должен содержать не более $MAX_SEARCH_QUERY_LENGTH символов.").toString()
        }
        val bootstrap = bootstrap()
        // The page size is clamped to 1..25, so a request for 100 hits asks for 25; the page
        // number is passed unchanged.
        val perPage = pageSize.coerceIn(1, 25)
        val body = JSONObject()
            .put("scope", "current")
            .put("hits_per_page", perPage)
            .put("page", page)
            .put("sort_by", "timestamp")
            .put("sort_order", "desc")
            .apply {
                // A guild id, when present, scopes the search to the guild and the channel id is
                // then not sent; otherwise the search is scoped to the channel.
                if (guildId != null) put("context_guild_id", guildId) else put("context_channel_id", channelId)
                // A blank query sends no content key, leaving only the other filters.
                if (content.isNotBlank()) put("content", content.trim())
                // The single has filter is wrapped in a one-element array.
                has?.let { put("has", JSONArray().put(it)) }
            }
        val response = requestObject("/search/messages", method = "POST", token = token, body = body)
        // Either the indexing code or an indexing flag yields an empty page marked as indexing, so
        // callers can tell apart an empty result and an index not ready yet.
        if (response.optString("code") == SEARCH_INDEXING_CODE || response.optBoolean("indexing")) {
            return NorvaTorSearchPage(
                messages = emptyList(),
                total = 0,
                page = page,
                pageSize = perPage,
                indexing = true,
            )
        }
        // The total is required and throws if absent, while page and hits_per_page fall back to
        // the values that were requested.
        return NorvaTorSearchPage(
            messages = response.getJSONArray("messages").mapObjects { parseMessage(it, bootstrap, currentUserId) },
            total = response.getInt("total"),
            page = response.optInt("page", page),
            pageSize = response.optInt("hits_per_page", perPage),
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
        // Pages hold 1..50 pins, so a limit of 80 sends limit=80 as 50.
        val pageSize = limit.coerceIn(1, 50)
        val cursor = before?.let { "&before=${encodeQueryComponent(it)}" }.orEmpty()
        val response = requestObject(
            "/channels/$channelId/messages/pins?limit=$pageSize$cursor",
            method = "GET",
            token = token,
        )
        // Each item wraps the message under a message key next to its pinned_at time.
        val items = response.getJSONArray("items")
        // The next cursor is the pinned_at of the last item; on an empty page optJSONObject(-1)
        // returns null, so the cursor is null.
        return NorvaTorPinsPage(
            messages = items.mapObjects { parseMessage(it.getJSONObject("message"), bootstrap, currentUserId) },
            before = items.optJSONObject(items.length() - 1)?.optString("pinned_at"),
            hasMore = response.optBoolean("has_more"),
        )
    }

    suspend fun fetchGuildMembers(token: String, guildId: String): List<NorvaTorGuildMember> {
        val bootstrap = bootstrap()
        // The mapper is given the bootstrap so each member is parsed with the same config.
        return requestArray("/guilds/$guildId/members", "GET", token).mapObjects(NorvaTorApiFetchGuildMembersMapper(bootstrap))
    }

    suspend fun acknowledgeMessage(token: String, channelId: String, messageId: String) {
        // Posts a mention count of 0 along with the message id in the path, marking the channel
        // read up to that message.
        requestObject(
            "/channels/$channelId/messages/$messageId/ack",
            method = "POST",
            token = token,
            body = JSONObject().put("mention_count", 0),
        )
    }

    suspend fun createGuild(token: String, name: String): String {
        // The trimmed name must be 2 to 100 characters; a failure throws IllegalArgumentException
        // with the localized message before any request.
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
        val code = invite.trim().trimEnd('/').substringBefore('?').substringAfterLast('/')
        // Only 2 to 128 letters, digits, underscores or hyphens pass; anything else fails before a
        // request is made.
        require(code.matches(Regex("[A-Za-z0-9_-]{2,128}"))) {
            l10n("Введите код или ссылку приглашения.").toString()
        }
        val response = requestObject("/invites/${encodePathSegment(code)}", method = "POST", token = token)
        // Returns the joined guild id and channel id, each null when the object or its id is
        // missing or blank.
        return response.optJSONObject("guild")?.optString("id")?.takeIf { it.isNotBlank() } to
            response.optJSONObject("channel")?.optString("id")?.takeIf { it.isNotBlank() }
    }

    suspend fun fetchUserProfile(
        token: String,
        userId: String,
        guildId: String? = null,
    ): NorvaTorUserProfile {
        val bootstrap = bootstrap()
        // The guild filter is added only for a non-blank id; both mutual flags are always added,
        // so the query is never blank and the path always ends with a query string.
        val query = buildList {
            guildId?.takeIf { it.isNotBlank() }?.let { add("guild_id=${encodeQueryComponent(it)}") }
            add("with_mutual_friends=true")
            add("with_mutual_guilds=true")
        }.joinToString("&")
        val path = "/users/$userId/profile" + if (query.isBlank()) "" else "?$query"
        return parseUserProfile(requestObject(path, method = "GET", token = token), bootstrap)
    }

    suspend fun sendMessage(
        token: String,
        channelId: String,
        content: String,
        replyTo: NorvaTorMessageReference? = null,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // The nonce is a random UUID with its dashes removed, which is exactly 32 hex characters,
        // so take(32) keeps all of it.
        val payload = JSONObject()
            .put("content", content)
            .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
        // A reply adds a reference of type 0 pointing at the quoted message in this same channel.
        replyTo?.let {
            payload.put("message_reference", JSONObject().put("message_id", it.messageId).put("channel_id", channelId).put("type", 0))
        }
        val raw = requestObject("/channels/$channelId/messages", method = "POST", token = token, body = payload)
        return parseMessage(raw, bootstrap, currentUserId)
    }

    suspend fun sendStickerMessage(
        token: String,
        channelId: String,
        stickerId: String,
        replyTo: NorvaTorMessageReference? = null,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // A sticker message has empty text and a one-element sticker id array.
        val payload = JSONObject()
            .put("content", "")
            .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
            .put("sticker_ids", JSONArray().put(stickerId))
        replyTo?.let {
            payload.put("message_reference", JSONObject().put("message_id", it.messageId).put("channel_id", channelId).put("type", 0))
        }
        val raw = requestObject("/channels/$channelId/messages", method = "POST", token = token, body = payload)
        return parseMessage(raw, bootstrap, currentUserId)
    }

    suspend fun sendExpressionMediaMessage(
        token: String,
        channelId: String,
        mediaUrl: String,
        sourceUrl: String,
        video: Boolean,
        width: Int,
        height: Int,
        replyTo: NorvaTorMessageReference? = null,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // Width and height are raised to at least 1, so a 0x0 size is sent as 1x1; video uses
        // video/mp4, anything else image/gif.
        val media = JSONObject()
            .put("url", mediaUrl)
            .put("metadata", JSONObject().put("content_type", if (video) "video/mp4" else "image/gif").put("width", width.coerceAtLeast(1)).put("height", height.coerceAtLeast(1)))
        // The embed type, and the key that holds the media object, follow the video flag: gifv
        // with video, or image with image; the embed url is the source page URL, while the media
        // object holds the playable URL.
        val embed = JSONObject()
            .put("type", if (video) "gifv" else "image")
            .put("url", sourceUrl)
            .put(if (video) "video" else "image", media)
        // Videos reuse a copy of the media object as their thumbnail
        if (video) embed.put("thumbnail", JSONObject(media.toString()))
        // The message has empty text and one embed; the reply reference is added after, exactly as
        // in sendMessage.
        val payload = JSONObject()
            .put("content", "")
            .put("embeds", JSONArray().put(embed))
            .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
        replyTo?.let {
            payload.put("message_reference", JSONObject().put("message_id", it.messageId).put("channel_id", channelId).put("type", 0))
        }
        val raw = requestObject("/channels/$channelId/messages", method = "POST", token = token, body = payload)
        return parseMessage(raw, bootstrap, currentUserId)
    }

    suspend fun editMessage(
        token: String,
        channelId: String,
        messageId: String,
        content: String,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // Only the content is sent; the returned message is parsed like a newly sent one.
        val payload = JSONObject().put("content", content)
        val raw = requestObject("/channels/$channelId/messages/$messageId", method = "PATCH", token = token, body = payload)
        return parseMessage(raw, bootstrap, currentUserId)
    }

    suspend fun deleteMessage(token: String, channelId: String, messageId: String) {
        requestWithoutBody("/channels/$channelId/messages/$messageId", method = "DELETE", token = token)
    }

    suspend fun addReaction(token: String, channelId: String, messageId: String, emoji: String) {
        // The emoji is encoded as one path segment, so characters such as a slash or a colon in a
        // custom emoji name cannot split the path.
        requestWithoutBody("/channels/$channelId/messages/$messageId/reactions/${encodePathSegment(emoji)}/@me", method = "PUT", token = token)
    }

    suspend fun sendFriendRequest(token: String, userId: String) {
        requestWithoutBody("/users/@me/relationships/$userId", method = "POST", token = token)
    }

    /**
     * Both parts are trimmed; the reply body is not used.
     */
    suspend fun sendFriendRequestByTag(token: String, username: String, discriminator: String) {
        requestObject(
            path = "/users/@me/relationships",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("username", username.trim())
                .put("discriminator", discriminator.trim()),
        )
    }

    /**
     * Same path as sendFriendRequest but with PUT, which the server treats as accepting the
     * pending request.
     */
    suspend fun acceptFriendRequest(token: String, userId: String) {
        requestWithoutBody("/users/@me/relationships/$userId", method = "PUT", token = token)
    }

    /**
     * Opens a direct message channel with one user and returns it parsed with the current
     * bootstrap.
     */
    suspend fun createPrivateChannel(token: String, recipientId: String): NorvaTorChannel {
        val bootstrap = bootstrap()
        val payload = JSONObject().put("recipient_id", recipientId)
        val raw = requestObject("/users/@me/channels", method = "POST", token = token, body = payload)
        return parseChannel(raw, bootstrap)
    }

    // Chat-call, pin, forward, invite, sticker and GIF-catalogue calls.
    suspend fun ringChannelCall(
        token: String,
        channelId: String,
        recipients: List<String>,
    ) {
        // An empty recipient list sends an empty JSON object instead of an empty array.
        val body = JSONObject()
        if (recipients.isNotEmpty()) body.put("recipients", JSONArray(recipients))
        requestObject("/channels/$channelId/call/ring", token = token, method = "POST", body = body)
    }

    suspend fun stopRingingChannelCall(
        token: String,
        channelId: String,
        recipients: List<String> = emptyList(),
    ) {
        // Same body rule as ringChannelCall; the default empty list sends an empty object.
        val body = JSONObject()
        if (recipients.isNotEmpty()) body.put("recipients", JSONArray(recipients))
        requestObject("/channels/$channelId/call/stop-ringing", token = token, method = "POST", body = body)
    }

    suspend fun pinMessage(
        token: String,
        channelId: String,
        messageId: String,
    ) {
        // Uses a different pins path than the one fetchPinnedMessages reads.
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
        val bootstrap = bootstrap()
        // A forward is an empty message whose reference has type 1 and points to the source
        // channel and message, together with a flags value of 1; the reply reference uses type 0.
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
        // The guild id is added to the reference only for guild sources, so a forward from a
        // direct message has none.
        if (!sourceGuildId.isNullOrBlank()) {
            body.getJSONObject("message_reference").put("guild_id", sourceGuildId)
        }
        val response = requestObject("/channels/$targetChannelId/messages", token = token, method = "POST", body = body)
        return parseMessage(response, bootstrap, currentUserId)
    }

    suspend fun createInvite(
        token: String,
        channelId: String,
        maxAgeSeconds: Int = 86_400,
    ): String {
        // The default max age of 86400 seconds is 24 hours; only the invite code is returned from
        // the reply.
        val response =
            requestObject(
                path = "/channels/$channelId/invites",
                method = "POST",
                token = token,
                body = JSONObject().put("max_age", maxAgeSeconds),
            )
        return response.getString("code")
    }

    suspend fun fetchGuildStickers(
        token: String,
        guildId: String,
    ): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        val array = requestArray("/guilds/$guildId/stickers", "GET", token)
        // The guild id is passed to the parser along with each sticker's JSON.
        return array.mapObjects { parseGuildSticker(it, bootstrap, guildId) }
    }

    suspend fun fetchFeaturedGifs(): NorvaTorTenorFeatured {
        // Shows at most the first 120 catalogue entries, in catalogue order.
        val local = loadLocalGifs().take(120)
        return NorvaTorTenorFeatured(local)
    }

    /**
     * Searches the cached catalogue on the client, so after the first load no further network call
     * is made.
     */
    suspend fun searchGifs(query: String): List<NorvaTorTenorGif> =
        searchLocalGifs(loadLocalGifs(), query)

    // Loads the GIF catalogue once and keeps it for later calls.
    private suspend fun loadLocalGifs(): List<NorvaTorTenorGif> {
        cachedLocalGifs?.let { return it }
        // The catalogue is fetched without a token, from a fixed URL checked under the GifCatalog
        // purpose instead of ApiRequest.
        val body =
            execute(
                url = "https://app.example/web/gif-library/catalog.json",
                method = "GET",
                purpose = NorvaTorEndpointPolicy.Purpose.GifCatalog,
            )
        // Parsing runs on the Default dispatcher, keeping the parse work of a large catalogue off
        // the IO and main threads.
        val gifs = withContext(Dispatchers.Default) { loadLocalGifCatalog(body) }
        // Throwing here leaves the cache empty, so an empty catalogue is treated as a failure and
        // retried on the next call.
        if (gifs.isEmpty()) throw IOException("GIF library is empty")
        cachedLocalGifs = gifs
        return gifs
    }

    suspend fun fetchFeaturedStickers(token: String): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        // The locale is chosen by tenorLocale and URL-encoded; the full URL is built here, so
        // execute uses it as-is instead of adding a path to the API base.
        val url = "${bootstrap.apiBaseUrl}/tenor/stickers/featured?locale=${encodeQueryComponent(tenorLocale())}"
        val root = requestObject(url = url, method = "GET", token = token)
        // A reply without a gifs array gives an empty list instead of an error.
        val array = root.optJSONArray("gifs") ?: return emptyList()
        return array.mapObjects { parseTenorSticker(it) }
    }

    suspend fun searchStickers(
        token: String,
        query: String,
    ): List<NorvaTorGuildSticker> {
        val bootstrap = bootstrap()
        val encodedQuery = encodeQueryComponent(query)
        // Unlike the featured call, the search reply is expected to be a top-level JSON array.
        val url =
            "${bootstrap.apiBaseUrl}/tenor/stickers/search?q=$encodedQuery&locale=${encodeQueryComponent(tenorLocale())}"
        val array = requestArrayUrl(url, token = token)
        return array.mapObjects { parseTenorSticker(it) }
    }

    /**
     * Reports which GIF was shared and the query that found it, with the same locale as the
     * sticker calls.
     */
    suspend fun registerGifShare(token: String, id: String, query: String) {
        val bootstrap = bootstrap()
        requestObject(
            url = bootstrap.apiBaseUrl + "/tenor/register-share",
            token = token,
            method = "POST",
            body = JSONObject()
                .put("id", id)
                .put("q", query)
                .put("locale", tenorLocale()),
        )
    }

    internal suspend fun sendVoiceMessage(
        token: String,
        channelId: String,
        draft: NorvaTorVoiceMessageDraft,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // The metadata declares one attachment with id 0 that matches the files[0] part below; the
        // file name serves as both filename and title.
        val payload = JSONObject()
            .put("content", "")
            .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
            .put(
                "attachments",
                JSONArray().put(
                    JSONObject()
                        .put("id", "0")
                        .put("filename", draft.file.name)
                        .put("title", draft.file.name)
                        .put("duration", draft.durationSeconds)
                        .apply {
                            // The waveform is sent only when present and not blank.
                            draft.waveform?.takeIf { raw -> raw.isNotBlank() }?.let { raw ->
                                put("waveform", raw)
                            }
                        }
                )
            )
        // The JSON goes in the payload_json form part and the audio file in files[0], with a
        // content type picked from the file name.
        val response = requestMultipartObject(
            path = "/channels/$channelId/messages",
            token = token,
            method = "POST",
            body = payload,
            files = listOf(
                MultipartUpload(
                    "files[0]",
                    draft.file,
                    draft.file.name,
                    resolveVoiceMessageContentType(draft.file.name),
                ),
            ),
        )
        return parseMessage(response, bootstrap, currentUserId)
    }

    internal suspend fun sendAttachments(
        token: String,
        channelId: String,
        content: String,
        attachments: List<NorvaTorPendingAttachment>,
        replyTo: NorvaTorMessageReference?,
        currentUserId: String,
    ): NorvaTorMessage {
        val bootstrap = bootstrap()
        // Metadata and upload parts are built in one pass, so ids and field names line up by
        // index: two files give ids 0 and 1 matched to files[0] and files[1].
        val attachmentMetadata = JSONArray()
        val files = attachments.mapIndexed { index, attachment ->
            attachmentMetadata.put(
                JSONObject().put("id", index.toString()).put("filename", attachment.name),
            )
            MultipartUpload("files[$index]", attachment.file, attachment.name, attachment.mimeType)
        }
        // This nonce is not cut with take(32), but a UUID with its dashes removed is already 32
        // characters.
        val payload = JSONObject()
            .put("content", content)
            .put("nonce", UUID.randomUUID().toString().replace("-", ""))
            .put("attachments", attachmentMetadata)
        // A reply reference of type 0 is added only when replying, as in sendMessage.
        if (replyTo != null) {
            payload.put(
                "message_reference",
                JSONObject()
                    .put("message_id", replyTo.messageId)
                    .put("channel_id", channelId)
                    .put("type", 0),
            )
        }
        val response = requestMultipartObject(
            path = "/channels/$channelId/messages",
            token = token,
            method = "POST",
            body = payload,
            files = files,
        )
        return parseMessage(response, bootstrap, currentUserId)
    }

    suspend fun updateMe(
        token: String,
        globalName: String?,
        bio: String?,
        avatar: NorvaTorProfileImageChange? = null,
        banner: NorvaTorProfileImageChange? = null,
    ): NorvaTorUser {
        val bootstrap = bootstrap()
        // A null display name is sent as explicit JSON null and a given one is trimmed; a blank
        // bio is also sent as null, while a non-blank bio keeps its spacing.
        val payload = JSONObject()
            .put("global_name", globalName?.trim() ?: JSONObject.NULL)
            .put("bio", bio?.takeIf { value -> value.isNotBlank() } ?: JSONObject.NULL)
        // A present change without data clears the image on the server.
        if (avatar != null) {
            payload.put("avatar", avatar.dataUri ?: JSONObject.NULL)
        }
        if (banner != null) {
            payload.put("banner", banner.dataUri ?: JSONObject.NULL)
        }
        return parseUser(
            requestObject(path = "/users/@me", token = token, method = "PATCH", body = payload),
            bootstrap,
        )
    }

    /**
     * No body is sent; execute attaches an empty body to the POST.
     */
    suspend fun logout(token: String) {
        requestWithoutBody("/auth/logout", "POST", token)
    }

    suspend fun registerPushDevice(token: String, device: JSONObject) {
        requestObject("/users/@me/devices", method = "POST", token = token, body = device)
    }

    /**
     * Sends the device description as a JSON body on a DELETE, which execute allows because a body
     * is attached for any method.
     */
    suspend fun revokePushDevice(token: String, device: JSONObject) {
        requestObject("/users/@me/devices", method = "DELETE", token = token, body = device)
    }

    /**
     * Sent without a token, so reports can be uploaded when no one is signed in.
     */
    suspend fun uploadAndroidCrashReport(report: JSONObject) {
        requestObject(path = "/mobile/android/crash-reports", method = "POST", body = report)
    }

    /**
     * A null data URI is sent as JSON null; the bootstrap is read after the request, by which time
     * the request path has already cached it.
     */
    internal suspend fun updateGuildWallpaper(
        token: String,
        guildId: String,
        change: NorvaTorGuildWallpaperChange,
    ): NorvaTorGuild =
        parseGuild(
            requestObject(
                path = "/guilds/$guildId",
                token = token,
                method = "PATCH",
                body = JSONObject().put("wallpaper", change.dataUri ?: JSONObject.NULL),
            ),
            bootstrap(),
        )

    /**
     * Exactly one of path or url is expected; a non-blank url wins, otherwise the path is added to
     * the API base. A reply that is not a JSON object throws a JSONException.
     */
    internal suspend fun requestObject(
        path: String? = null,
        url: String? = null,
        method: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val response = execute(path, url, method, token, body)
        // An empty response body is treated as an empty object.
        if (response.isBlank()) {
            return JSONObject()
        }
        return JSONObject(response)
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check and becomes a
     * NorvaTorApiException. Every host contacted is then the one checked by requireAllowed.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Blank replies give an empty array; a reply that is a JSON object rather than an array throws
     * a JSONException.
     */
    internal suspend fun requestArray(
        path: String,
        method: String,
        token: String?,
    ): JSONArray {
        val response = execute(path = path, method = method, token = token)
        return if (response.isBlank()) JSONArray() else JSONArray(response)
    }

    /**
     * Like requestArray but for a full URL, which execute uses without adding it to the API base.
     */
    private suspend fun requestArrayUrl(
        url: String,
        token: String? = null,
    ): JSONArray {
        val response = execute(url = url, method = "GET", token = token)
        return if (response.isBlank()) JSONArray() else JSONArray(response)
    }

    /**
     * The reply text is read and thrown away; only the HTTP success check matters.
     */
    internal suspend fun requestWithoutBody(
        path: String,
        method: String,
        token: String? = null,
    ) {
        execute(path = path, method = method, token = token)
    }

    /**
     * Blank replies give an empty object, as with requestObject.
     */
    private suspend fun requestMultipartObject(
        path: String,
        method: String,
        token: String? = null,
        body: JSONObject,
        files: List<MultipartUpload>,
    ): JSONObject {
        val response = executeMultipart(
            path = path,
            method = method,
            token = token,
            body = body,
            files = files,
        )
        return if (response.isBlank()) JSONObject() else JSONObject(response)
    }

    /**
     * Runs the whole exchange on Dispatchers.IO, because OkHttp's execute() blocks the thread.
     * With no usable url and a null path, requireNotNull throws IllegalArgumentException before
     * anything is sent.
     */
    private suspend fun execute(
        path: String? = null,
        url: String? = null,
        method: String,
        token: String? = null,
        body: JSONObject? = null,
        purpose: NorvaTorEndpointPolicy.Purpose = NorvaTorEndpointPolicy.Purpose.ApiRequest,
    ): String = withContext(Dispatchers.IO) {
        val resolvedUrl =
            if (!url.isNullOrBlank()) {
                // An explicit URL is used as given, which is how bootstrap and the sticker calls
                // avoid having the API base added in front.
                url
            } else {
                "${bootstrap().apiBaseUrl}${requireNotNull(path)}"
            }
        // The policy check runs before the request is built, so a rejected URL is never sent or
        // logged. An anonymous GET of the bootstrap URL is checked as a bootstrap request.
        endpointPolicy.requireAllowed(
            resolvedUrl,
            if (resolvedUrl == bootstrapUrl && token == null && method == "GET") NorvaTorEndpointPolicy.Purpose.Bootstrap else purpose,
        )
        // The token is set as the raw Authorization value; a null or blank token sends no header,
        // which is how login, registration and crash uploads go out unauthenticated.
        val request = Request.Builder()
            .url(resolvedUrl)
            .header("Accept", "application/json")
            .header("Origin", "https://app.example")
            .header("X-NorvaTor-Platform", "mobile")
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", token)
                }
                val safeBody = body
                if (safeBody != null) {
                    header("Content-Type", "application/json")
                    method(method, safeBody.toString().toRequestBody("application/json".toMediaType()))
                } else {
                    // OkHttp rejects POST, PUT and PATCH without a body, so those get an empty
                    // body with no media type, while GET and DELETE are sent with none.
                    when (method) {
                        "POST", "PUT", "PATCH" -> method(method, ByteArray(0).toRequestBody(null))
                        else -> method(method, null)
                    }
                }
            }
            .build()
        val safeUrlForLogs = runCatching {
            val parsed = URL(resolvedUrl)
            "${parsed.host}${parsed.path}"
        }.getOrDefault(resolvedUrl)
        NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs")

        try {
            // The body is read before the status is checked, so an error reply's text can go into
            // the exception; use closes the response on every path.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs -> HTTP ${response.code}")
                    // The exception carries a readable message, the status code and the raw body,
                    // or null when the body is blank.
                    throw NorvaTorApiException(
                        parseErrorMessage(text, response.code),
                        response.code,
                        text.ifBlank { null },
                    )
                }
                NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs -> HTTP ${response.code}")
                return@withContext text
            }
        } catch (e: IOException) {
            // Only network-level IOExceptions are logged here before rethrowing; the HTTP error
            // thrown above was already logged with its status.
            NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            throw e
        }
    }

    /**
     * Multipart twin of execute, always relative to the API base and checked as an ordinary API
     * request. Any non-null token is sent, even a blank one, unlike the non-blank check in
     * execute.
     */
    private suspend fun executeMultipart(
        path: String,
        method: String,
        token: String? = null,
        body: JSONObject,
        files: List<MultipartUpload>,
    ): String = withContext(Dispatchers.IO) {
        val resolvedUrl = bootstrap().apiBaseUrl + path
        endpointPolicy.requireAllowed(resolvedUrl, NorvaTorEndpointPolicy.Purpose.ApiRequest)
        val safeUrlForLogs = runCatching {
            val parsed = URL(resolvedUrl)
            "${parsed.host}${parsed.path}"
        }.getOrDefault(resolvedUrl)
        NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart")

        // The JSON payload is the first form part, followed by one part per file in list order; a
        // content type OkHttp can't parse sends the file part with no type.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("payload_json", body.toString())
            .apply {
                files.forEach { upload ->
                    addFormDataPart(
                        upload.fieldName,
                        upload.fileName,
                        upload.file.asRequestBody(upload.contentType.toMediaTypeOrNull()),
                    )
                }
            }
            .build()

        val request = Request.Builder()
            .url(resolvedUrl)
            .method(method, multipartBody)
            .header("Accept", "application/json")
            .header("Origin", "https://app.example")
            .header("X-NorvaTor-Platform", "mobile")
            .apply {
                if (token != null) {
                    header("Authorization", token)
                }
            }
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart -> HTTP ${response.code}")
                    throw NorvaTorApiException(
                        parseErrorMessage(text, response.code),
                        response.code,
                        text.ifBlank { null },
                    )
                }
                NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart -> HTTP ${response.code}")
                return@withContext text
            }
        } catch (e: Exception) {
            NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            throw e
        }
    }

    /**
     * A blank body gives a fixed localized message with the status; otherwise message is
     * preferred, then error, then a generic text. For example {"error":"Forbidden"} with 403 gives
     * Forbidden, and a non-JSON body gives Request failed with HTTP 403.
     */
    internal fun parseErrorMessage(body: String, statusCode: Int): String {
        if (body.isBlank()) {
            return "Не удалось выполнить запрос (HTTP $statusCode)."
        }
        return runCatching {
            val json = JSONObject(body)
            json.optString("message").ifBlank {
                json.optString("error").ifBlank { "Request failed with HTTP $statusCode" }
            }
        }.getOrElse {
            "Request failed with HTTP $statusCode"
        }
    }

    /**
     * Turns one Tenor GIF entry into the shared sticker type: the id gets a tenor: prefix, the
     * guild id is the literal tenor, a blank title becomes Sticker, and the image URL prefers src,
     * then proxySrc, then the share URL.
     */
    internal fun parseTenorSticker(json: JSONObject): NorvaTorGuildSticker {
        val gif = parseTenorGif(json)
        val sticker = NorvaTorGuildSticker(
            id = "tenor:${gif.id}",
            guildId = "tenor",
            name = gif.title?.takeIf { it.isNotBlank() } ?: "Sticker",
            description = gif.title,
            tags = emptyList(),
            formatType = 4,
            url = gif.src.takeIf { it.isNotBlank() }
                ?: gif.proxySrc.takeIf { it.isNotBlank() }
                ?: gif.url,
            shareUrl = gif.url,
            tenorId = gif.id,
            width = gif.width,
            height = gif.height,
        )
        return sticker
    }

    /**
     * Picks the locale sent with sticker and GIF calls from the device default, falling back to
     * en-US.
     */
    private fun tenorLocale(): String {
        val locale = Locale.getDefault()
        val raw = locale.toLanguageTag().takeIf { it.isNotBlank() }
        val language = locale.language.orEmpty().lowercase()
        val country = locale.country.orEmpty().uppercase()
        val supported = setOf(
            "ar",
            "bg",
            "cs",
            "da",
            "de",
            "el",
            "en-GB",
            "en-US",
            "es-ES",
            "es-419",
            "fi",
            "fr",
            "he",
            "hi",
            "hr",
            "hu",
            "id",
            "it",
            "ja",
            "ko",
            "lt",
            "nl",
            "no",
            "pl",
            "pt-BR",
            "ro",
            "ru",
            "sv-SE",
            "th",
            "tr",
            "uk",
            "vi",
            "zh-CN",
            "zh-TW",
        )
        // A device tag that already exactly matches a supported one, such as pt-BR or zh-TW, is
        // used unchanged.
        if (raw != null && raw in supported) return raw
        // Otherwise it maps by language and country: en-AU gives en-US, es-MX gives es-ES, es-419
        // gives es-419, zh-Hant-TW gives zh-TW, fr-CA falls through to fr, and a language not in
        // the set gives en-US.
        return when {
            language == "ru" -> "ru"
            language == "uk" -> "uk"
            language == "en" && country == "GB" -> "en-GB"
            language == "en" -> "en-US"
            language == "pt" && country == "BR" -> "pt-BR"
            language == "es" && country == "419" -> "es-419"
            language == "es" -> "es-ES"
            language == "sv" -> "sv-SE"
            language == "zh" && country == "TW" -> "zh-TW"
            language == "zh" -> "zh-CN"
            language in supported -> language
            else -> "en-US"
        }
    }
}
