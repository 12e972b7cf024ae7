// Stands in for the backend's HTTPS side on every host the app names: GET /bootstrap, the REST API
// under /api/v1 (the endpoints the app's NorvaTorApi and its extensions call, with the fields they
// send and read), media under /media, the GIF catalogue under /web/gif-library and the
// /gateway upgrade. Requests are routed here; the work is done by StubState.
package ru.norvator.stub

import java.security.MessageDigest
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubApi(private val state: StubState) : Dispatcher() {
    class Call(val request: RecordedRequest, val params: List<String>, private val state: StubState) {
        val raw: ByteArray by lazy { request.body.clone().readByteArray() }
        val body: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        val token: String? get() = request.getHeader("Authorization")
        val user: User by lazy { state.user(token) }
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        operator fun get(index: Int): String = params[index]
    }

    private val routes = mutableListOf<Triple<String, List<String>, Call.() -> Any?>>()

    private fun on(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Triple(method, pattern.trim('/').split('/'), handler)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        if (segments == listOf("gateway") && request.getHeader("Upgrade").equals("websocket", ignoreCase = true))
            return MockResponse().withWebSocketUpgrade(state.gateway.listener())
        val path = "/" + segments.joinToString("/")
        media(path)?.let { return it }
        return try {
            for ((method, pattern, handler) in routes) {
                if (method != request.method || pattern.size != segments.size) continue
                val params = mutableListOf<String>()
                val matches = pattern.indices.all { i -> if (pattern[i] == "{}") { params += segments[i]; true } else pattern[i] == segments[i] }
                if (!matches) continue
                val result = synchronized(state.lock) { Call(request, params, state).handler() }
                return when (result) {
                    null, Unit -> MockResponse().setResponseCode(204)
                    is MockResponse -> result
                    else -> json(200, result.toString())
                }
            }
            json(404, JSONObject().put("message", "404: Not Found").toString())
        } catch (error: StubError) {
            json(error.status, (error.body ?: JSONObject().put("message", error.message)).toString())
        } catch (error: Exception) {
            json(400, JSONObject().put("message", "Invalid request: ${error.message}").toString())
        }
    }

    private fun json(status: Int, text: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(text)

    private fun media(path: String): MockResponse? {
        val (type, bytes) = synchronized(state.lock) { state.media[path] } ?: return null
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    init {
        on("GET", "/bootstrap") {
            JSONObject().put("endpoints", JSONObject().put("api", "https://app.example/api").put("media", "https://app.example/media")
                .put("gateway", "wss://app.example/gateway").put("webapp", "https://app.example/"))
                .put("features", JSONObject().put("voice_enabled", true)).put("attachment_max_size_mb", 25)
                .put("native_push", JSONObject().put("enabled", true).put("provider", "fcm").put("environment", "production")
                    .put("app_ids", JSONArray().put("ru.norvator.app")))
        }
        on("GET", "/web/gif-library/catalog.json") { state.gifCatalog() }

        // accounts
        on("POST", "/api/v1/auth/register") { state.register(body) }
        on("POST", "/api/v1/auth/login") { state.login(body) }
        on("POST", "/api/v1/auth/login/mfa/totp") { state.loginTotp(body) }
        on("POST", "/api/v1/auth/forgot") {
            // Stands in for the reset e-mail: the link is printed, and unknown addresses get the same answer.
            state.users.values.firstOrNull { it.email == body.optString("email").lowercase() }
                ?.let { println("[stub] password reset for ${it.email}: https://app.example/reset#${state.hex(16)}") }
        }
        on("POST", "/api/v1/auth/logout") { state.user(token).devices.values.removeAll { it.optString("session") == token }; state.logout(token!!) }
        on("GET", "/api/v1/auth/qr/{}") { user; state.qrLogins[this[0]]?.let { JSONObject(it.toString()).apply { remove("token") } } ?: throw StubError(404, "Unknown QR login") }
        on("POST", "/api/v1/auth/qr/{}/decide") {
            val qr = state.qrLogins[this[0]]?.takeIf { it.optString("status") == "pending" } ?: throw StubError(404, "Unknown QR login")
            if (body.optBoolean("approved") && user.totpSecret != null && !state.totpValid(user, body.optString("totp_code")))
                throw StubError(400, "Invalid two-factor code")
            qr.put("status", if (body.optBoolean("approved")) "approved" else "denied")
            if (body.optBoolean("approved")) qr.put("token", state.session(user).getString("token")).put("user_id", user.id)
        }
        on("POST", "/api/v1/users/@me/delete") { state.deleteAccount(user, body) }
        on("POST", "/api/v1/users/@me/sudo/mfa/sms/send") {
            // Stands in for the text message: the code is printed.
            user.smsCode = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
            println("[stub] SMS code for ${user.email}: ${user.smsCode}")
        }
        // Push-device registration. The app's code names no path yet; the stub settles on
        // POST /api/v1/users/@me/devices {provider, token, app_id, environment} to register and
        // DELETE /api/v1/users/@me/devices {token} to revoke.
        on("POST", "/api/v1/users/@me/devices") {
            val pushToken = body.str("token") ?: throw StubError(400, "token is required")
            // Bound to the session that registered it: signing that session out drops the device.
            user.devices[pushToken] = body.put("session", token)
            JSONObject().put("registered", true)
        }
        on("DELETE", "/api/v1/users/@me/devices") { user.devices.remove(body.optString("token")) }

        // users, settings, favorites
        on("GET", "/api/v1/users/@me") { user.json(self = true) }
        on("PATCH", "/api/v1/users/@me") {
            if (body.has("global_name")) user.globalName = body.str("global_name")?.takeIf { it.isNotBlank() }
            if (body.has("bio")) user.bio = body.str("bio")
            if (body.has("avatar")) user.avatar = body.str("avatar")?.let { state.storeImage("avatars", user.id, it) }
            if (body.has("banner")) user.banner = body.str("banner")?.let { state.storeImage("banners", user.id, it) }
            state.gateway.dispatch(state.audienceOf(user.id), "USER_UPDATE") { user.json(self = it == user.id) }
            user.json(self = true)
        }
        on("GET", "/api/v1/users/@me/settings") { user.settings }
        on("PATCH", "/api/v1/users/@me/settings") { state.patchSettings(user, body) }
        on("GET", "/api/v1/users/@me/favorites") { state.favoritesJson(user) }
        on("PUT", "/api/v1/users/@me/favorites") { state.putFavorites(user, body) }
        on("GET", "/api/v1/users/{}/profile") {
            val other = state.userById(this[0])
            val mine = state.relationships[user.id].orEmpty().filterValues { it.optInt("type") == 1 }.keys
            val theirs = state.relationships[other.id].orEmpty().filterValues { it.optInt("type") == 1 }.keys
            JSONObject().put("user", other.json(self = other.id == user.id))
                .put("user_profile", JSONObject().put("bio", other.bio ?: ""))
                .apply { query("guild_id")?.let(state.guilds::get)?.members?.get(other.id)?.let { put("guild_member_profile", JSONObject().put("bio", JSONObject.NULL).put("nick", it.nick ?: JSONObject.NULL)) } }
                .put("mutual_friends", JSONArray((mine intersect theirs).mapNotNull(state.users::get).map { it.json() }))
                .put("mutual_guilds", JSONArray(state.guilds.values.filter { user.id in it.members && other.id in it.members }
                    .map { JSONObject().put("id", it.id).put("nick", it.members[other.id]?.nick ?: JSONObject.NULL) }))
        }
        on("GET", "/api/v1/users/@me/guilds") { JSONArray(state.guilds.values.filter { user.id in it.members }.map { state.guildJson(it, user.id) }) }
        on("DELETE", "/api/v1/users/@me/guilds/{}") { state.leaveGuild(state.guildOf(this[0], user.id), user.id) }
        on("PATCH", "/api/v1/users/@me/guilds/{}/settings") { state.patchGuildSettings(user, this[0], body) }

        // relationships
        on("GET", "/api/v1/users/@me/relationships") { JSONArray(state.relationships[user.id].orEmpty().keys.mapNotNull { state.relationshipJson(user.id, it) }) }
        on("POST", "/api/v1/users/@me/relationships") {
            val other = state.users.values.firstOrNull { it.username == body.optString("username") && it.discriminator.trimStart('0') == body.optString("discriminator").trimStart('0') }
                ?: throw StubError(404, "No user with that name")
            state.friendRequest(user, other.id)
            JSONObject()
        }
        on("POST", "/api/v1/users/@me/relationships/{}") { state.friendRequest(user, this[0]) }
        on("PUT", "/api/v1/users/@me/relationships/{}") {
            val other = state.userById(this[0])
            if (body.optInt("type") == 2) {
                state.setRelationship(user.id, other.id, 2)
                if (state.relationshipType(other.id, user.id) != 2) state.setRelationship(other.id, user.id, null)
            } else state.friendRequest(user, other.id)
        }
        on("DELETE", "/api/v1/users/@me/relationships/{}") {
            val other = this[0]
            if (state.relationshipType(user.id, other) != 2 && state.relationshipType(other, user.id) != 2) state.setRelationship(other, user.id, null)
            state.setRelationship(user.id, other, null)
        }

        // private channels
        on("GET", "/api/v1/users/@me/channels") { JSONArray(state.channels.values.filter { user.id in it.recipients }.map(state::channelJson)) }
        on("POST", "/api/v1/users/@me/channels") { state.channelJson(state.openPrivateChannel(user, body)) }
        on("PUT", "/api/v1/channels/{}/recipients/{}") {
            val channel = state.channelOf(this[0], user.id).takeIf { it.type == 3 } ?: throw StubError(400, "Not a group")
            if (channel.recipients.size >= 10) throw StubError(400, "A group holds at most 10 members")
            val before = state.viewers(channel)
            channel.recipients += state.userById(this[1]).id
            state.channelVisibilityChanged(channel, before)
        }
        on("DELETE", "/api/v1/channels/{}/recipients/{}") {
            val channel = state.channelOf(this[0], user.id).takeIf { it.type == 3 } ?: throw StubError(400, "Not a group")
            if (channel.props.str("owner_id") != user.id && this[1] != user.id) throw StubError(403, "Only the owner removes members")
            val before = state.viewers(channel)
            channel.recipients -= this[1]
            state.channelVisibilityChanged(channel, before)
        }

        // guilds
        on("POST", "/api/v1/guilds") { state.guildJson(state.createGuild(user, body.optString("name")), user.id) }
        on("GET", "/api/v1/guilds/{}") { state.guildJson(state.guildOf(this[0], user.id), user.id) }
        on("PATCH", "/api/v1/guilds/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 5)
            body.keys().forEach { key ->
                when (key) {
                    "icon", "banner" -> guild.props.put(key, body.str(key)?.let { state.storeImage(key + "s", guild.id, it) } ?: JSONObject.NULL)
                    "wallpaper" -> guild.props.put("wallpaper", body.str(key)?.let { state.storeImage("wallpapers", guild.id, it) } ?: JSONObject.NULL)
                        .put("wallpaper_width", JSONObject.NULL).put("wallpaper_height", JSONObject.NULL)
                    "id", "owner_id", "roles", "permissions" -> Unit
                    else -> guild.props.put(key, body.get(key))
                }
            }
            state.guildUpdated(guild)
            state.guildJson(guild, user.id)
        }
        on("GET", "/api/v1/guilds/{}/channels") { val guild = state.guildOf(this[0], user.id); JSONArray(state.channels.values.filter { it.guildId == guild.id && state.canView(it, user.id) }.map(state::channelJson)) }
        on("POST", "/api/v1/guilds/{}/channels") { val guild = state.guildOf(this[0], user.id); state.require(guild, user.id, 4); state.channelJson(state.createChannel(guild, body)) }
        on("GET", "/api/v1/guilds/{}/members") { val guild = state.guildOf(this[0], user.id); JSONArray(guild.members.values.map { state.memberJson(guild, it) }) }
        on("DELETE", "/api/v1/guilds/{}/members/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 1)
            if (this[1] == guild.ownerId) throw StubError(403, "The owner cannot be removed")
            state.leaveGuild(guild, this[1])
        }
        on("GET", "/api/v1/guilds/{}/roles") { JSONArray(state.guildOf(this[0], user.id).roles.values.toList()) }
        on("POST", "/api/v1/guilds/{}/roles") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 28)
            val role = JSONObject().put("id", state.id()).put("name", "new role").put("permissions", "0").put("color", 0)
                .put("hoist", false).put("mentionable", false).put("position", guild.roles.size)
            body.keys().forEach { if (it != "id") role.put(it, body.get(it)) }
            guild.roles[role.getString("id")] = role
            state.gateway.dispatch(guild.members.keys, "GUILD_ROLE_CREATE") { JSONObject().put("guild_id", guild.id).put("role", role) }
            role
        }
        on("PATCH", "/api/v1/guilds/{}/roles/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 28)
            val role = guild.roles[this[1]] ?: throw StubError(404, "Unknown Role")
            body.keys().forEach { if (it != "id") role.put(it, body.get(it)) }
            state.gateway.dispatch(guild.members.keys, "GUILD_ROLE_UPDATE") { JSONObject().put("guild_id", guild.id).put("role", role) }
            role
        }
        on("DELETE", "/api/v1/guilds/{}/roles/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 28)
            if (this[1] == guild.id || guild.roles.remove(this[1]) == null) throw StubError(404, "Unknown Role")
            guild.members.values.forEach { it.roles -= this[1] }
            state.gateway.dispatch(guild.members.keys, "GUILD_ROLE_DELETE") { JSONObject().put("guild_id", guild.id).put("role_id", this[1]) }
        }
        for (method in listOf("PUT", "DELETE")) on(method, "/api/v1/guilds/{}/members/{}/roles/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 28)
            val member = guild.members[this[1]] ?: throw StubError(404, "Unknown Member")
            if (this[2] !in guild.roles || this[2] == guild.id) throw StubError(404, "Unknown Role")
            if (method == "PUT") member.roles += this[2] else member.roles -= this[2]
            state.memberUpdated(guild, member)
        }
        on("GET", "/api/v1/guilds/{}/bans") { val guild = state.guildOf(this[0], user.id); state.require(guild, user.id, 2); JSONArray(guild.bans.values.toList()) }
        on("PUT", "/api/v1/guilds/{}/bans/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 2)
            val banned = state.userById(this[1])
            if (banned.id == guild.ownerId) throw StubError(403, "The owner cannot be banned")
            val ban = JSONObject().put("user", banned.json()).put("reason", body.str("reason") ?: JSONObject.NULL)
            guild.bans[banned.id] = ban
            if (banned.id in guild.members) state.leaveGuild(guild, banned.id)
            state.gateway.dispatch(guild.members.keys, "GUILD_BAN_ADD") { JSONObject().put("guild_id", guild.id).put("user", banned.json()) }
            ban
        }
        on("DELETE", "/api/v1/guilds/{}/bans/{}") {
            val guild = state.guildOf(this[0], user.id)
            state.require(guild, user.id, 2)
            val ban = guild.bans.remove(this[1]) ?: throw StubError(404, "Unknown Ban")
            state.gateway.dispatch(guild.members.keys, "GUILD_BAN_REMOVE") { JSONObject().put("guild_id", guild.id).put("user", ban.opt("user")) }
        }
        on("GET", "/api/v1/guilds/{}/stickers") { JSONArray(state.guildOf(this[0], user.id).stickers) }
        on("POST", "/api/v1/invites/{}") {
            val guild = state.invites[this[0]]?.let(state.channels::get)?.guildId?.let(state.guilds::get) ?: throw StubError(404, "Unknown Invite")
            state.joinGuild(guild, user)
            JSONObject().put("code", this[0]).put("guild", state.guildJson(guild, user.id)).put("channel", state.channelJson(state.channels.getValue(state.invites.getValue(this[0]))))
        }

        // channels
        on("GET", "/api/v1/channels/{}") { state.channelJson(state.channelOf(this[0], user.id)) }
        on("PATCH", "/api/v1/channels/{}") {
            val channel = state.channelOf(this[0], user.id)
            channel.guildId?.let { state.require(state.guilds.getValue(it), user.id, 4, channel) }
            if (channel.type == 1) throw StubError(400, "Direct messages cannot be renamed")
            state.updateChannel(channel, body)
            state.channelJson(channel)
        }
        on("DELETE", "/api/v1/channels/{}") {
            val channel = state.channelOf(this[0], user.id)
            val guild = channel.guildId?.let(state.guilds::get)
            when {
                guild != null -> { state.require(guild, user.id, 4, channel); state.deleteChannel(channel) }
                channel.type == 3 -> {
                    val before = state.viewers(channel)
                    channel.recipients -= user.id
                    if (channel.props.str("owner_id") == user.id) channel.props.put("owner_id", channel.recipients.firstOrNull() ?: JSONObject.NULL)
                    state.channelVisibilityChanged(channel, before)
                }
                else -> state.gateway.dispatch(listOf(user.id), "CHANNEL_DELETE") { state.channelJson(channel) }
            }
        }
        for (method in listOf("PUT", "DELETE")) on(method, "/api/v1/channels/{}/permissions/{}") {
            val channel = state.channelOf(this[0], user.id)
            val guild = channel.guildId?.let(state.guilds::get) ?: throw StubError(400, "Not a guild channel")
            state.require(guild, user.id, 28)
            val before = state.viewers(channel)
            if (method == "PUT") channel.overwrites[this[1]] = JSONObject().put("id", this[1]).put("type", body.opt("type") ?: 0)
                .put("allow", body.optString("allow", "0")).put("deny", body.optString("deny", "0"))
            else channel.overwrites.remove(this[1])
            state.channelVisibilityChanged(channel, before)
        }
        on("POST", "/api/v1/channels/{}/invites") {
            val channel = state.channelOf(this[0], user.id)
            val guild = channel.guildId?.let(state.guilds::get) ?: throw StubError(400, "Not a guild channel")
            state.require(guild, user.id, 0, channel)
            val code = state.hex(4)
            state.invites[code] = channel.id
            JSONObject().put("code", code).put("max_age", body.optInt("max_age", 86_400)).put("channel", state.channelJson(channel))
                .put("guild", state.guildJson(guild, user.id))
        }
        on("POST", "/api/v1/channels/{}/typing") {
            val channel = state.channelOf(this[0], user.id)
            state.gateway.dispatch(state.viewers(channel) - user.id, "TYPING_START") {
                JSONObject().put("channel_id", channel.id).put("guild_id", channel.guildId ?: JSONObject.NULL)
                    .put("user_id", user.id).put("timestamp", System.currentTimeMillis() / 1000)
            }
        }

        // messages
        on("GET", "/api/v1/channels/{}/messages") {
            val channel = state.channelOf(this[0], user.id)
            val limit = (query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val before = query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            JSONArray(channel.messages.filter { it.id.toLong() < before }.takeLast(limit).reversed().map { state.messageJson(it, user.id) })
        }
        on("GET", "/api/v1/users/@me/mentions") {
            val limit = (query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val before = query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            JSONArray(state.channels.values.filter { state.canView(it, user.id) }.flatMap { it.messages }
                .filter { it.id.toLong() < before && it.content.contains("<@${user.id}>") }
                .sortedByDescending { it.id.toLong() }.take(limit).map { state.messageJson(it, user.id) })
        }
        on("POST", "/api/v1/channels/{}/messages") {
            val channel = state.channelOf(this[0], user.id)
            val contentType = request.getHeader("Content-Type").orEmpty()
            val message = if (contentType.startsWith("multipart/")) {
                var payload = JSONObject()
                val uploads = HashMap<String, Pair<String, ByteArray>>()
                MultipartReader(Buffer().write(raw), contentType.substringAfter("boundary=").trim('"')).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                        val bytes = part.body.readByteArray()
                        if (name == "payload_json") payload = JSONObject(String(bytes))
                        else uploads[name] = (part.headers["Content-Type"] ?: "application/octet-stream") to bytes
                    }
                }
                state.postMessage(user, channel, payload, uploads)
            } else state.postMessage(user, channel, body)
            state.messageJson(message, user.id)
        }
        on("GET", "/api/v1/channels/{}/messages/pins") {
            val channel = state.channelOf(this[0], user.id)
            val limit = (query("limit")?.toIntOrNull() ?: 25).coerceIn(1, 50)
            val pins = channel.pins.entries.reversed().filter { query("before") == null || it.value < query("before")!! }
            JSONObject().put("items", JSONArray(pins.take(limit).map { (id, at) -> state.messageJson(state.message(channel, id), user.id).put("pinned_at", at).put("message", state.messageJson(state.message(channel, id), user.id)) }))
                .put("has_more", pins.size > limit)
        }
        on("GET", "/api/v1/channels/{}/messages/{}") { val channel = state.channelOf(this[0], user.id); state.messageJson(state.message(channel, this[1]), user.id) }
        on("PATCH", "/api/v1/channels/{}/messages/{}") {
            val message = state.message(state.channelOf(this[0], user.id), this[1])
            if (message.authorId != user.id) throw StubError(403, "Cannot edit another user's message")
            message.content = body.optString("content")
            message.editedTimestamp = now()
            state.messageUpdated(message)
            state.messageJson(message, user.id)
        }
        on("DELETE", "/api/v1/channels/{}/messages/{}") { state.deleteMessage(user, state.message(state.channelOf(this[0], user.id), this[1])) }
        for (method in listOf("PUT", "DELETE")) on(method, "/api/v1/channels/{}/messages/{}/reactions/{}/@me") {
            val message = state.message(state.channelOf(this[0], user.id), this[1])
            val users = message.reactions.getOrPut(this[2]) { linkedSetOf() }
            if (if (method == "PUT") users.add(user.id) else users.remove(user.id)) state.messageUpdated(message)
        }
        on("POST", "/api/v1/channels/{}/messages/{}/ack") {
            val channel = state.channelOf(this[0], user.id)
            state.message(channel, this[1])
            user.settings.optJSONObject("read_states") ?: user.settings.put("read_states", JSONObject())
            user.settings.getJSONObject("read_states").put(channel.id, this[1])
            JSONObject().put("token", JSONObject.NULL)
        }
        for (method in listOf("PUT", "DELETE")) on(method, "/api/v1/channels/{}/pins/{}") {
            val channel = state.channelOf(this[0], user.id)
            channel.guildId?.let { state.require(state.guilds.getValue(it), user.id, 51, channel) }
            val message = state.message(channel, this[1])
            if (method == "PUT") channel.pins[message.id] = now() else channel.pins.remove(message.id)
            state.messageUpdated(message)
        }
        on("POST", "/api/v1/search/messages") { state.search(user, body) }

        // calls
        on("POST", "/api/v1/channels/{}/call/ring") { state.ring(user, state.channelOf(this[0], user.id), body.optJSONArray("recipients").strings()) }
        on("POST", "/api/v1/channels/{}/call/stop-ringing") { state.stopRinging(user, state.channelOf(this[0], user.id), body) }
        on("GET", "/api/v1/channels/{}/call/state") { state.callState(state.channelOf(this[0], user.id)) }

        // stickers and GIFs (the Tenor names are the app's; the stub answers from its own catalogue)
        on("GET", "/api/v1/tenor/stickers/featured") { user; JSONObject().put("gifs", JSONArray(state.tenorGifs(""))) }
        on("GET", "/api/v1/tenor/stickers/search") { user; JSONArray(state.tenorGifs(query("q").orEmpty())) }
        on("POST", "/api/v1/tenor/register-share") { user; state.gifShares += body }

        // safety, crash reports, updates
        on("POST", "/api/v1/reports/user") { user; state.userById(body.optString("user_id")); state.reports += body.put("reporter_id", user.id); JSONObject().put("id", state.id()) }
        on("POST", "/api/v1/reports/message") {
            state.message(state.channelOf(body.optString("channel_id"), user.id), body.optString("message_id"))
            state.reports += body.put("reporter_id", user.id)
            JSONObject().put("id", state.id())
        }
        on("POST", "/api/v1/mobile/android/crash-reports") {
            if (body.str("report_id") == null) throw StubError(400, "report_id is required")
            state.crashReports += body
            println("[stub] crash report ${body.optString("report_id")}: ${body.optString("exception_type")}")
        }
        // The update manifest. The app's code names no address yet; the stub settles on
        // GET /api/v1/mobile/android/update -> {version_code, version_name, apk_url, notes[],
        // sha256, mandatory}, with the APK under /media/updates/. 204 while nothing is published.
        on("GET", "/api/v1/mobile/android/update") { state.update }
    }
}

/** The GIF catalogue and its files: small generated GIFs named by their SHA-1. */
fun StubState.gifCatalog(): JSONObject {
    if (media.keys.none { it.startsWith("/web/gif-library/files/") }) {
        listOf("happy cat" to 0xf0a030, "sad dog" to 0x3060f0, "party" to 0xe03090, "thumbs up" to 0x30c060).forEach { (title, rgb) ->
            val gif = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
                (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b)
            val name = MessageDigest.getInstance("SHA-1").digest(gif).joinToString("") { "%02x".format(it) }
            media["/web/gif-library/files/$name.gif"] = "image/gif" to gif
            gifTitles[name] = title
        }
    }
    return JSONObject().put("entries", JSONArray(gifTitles.entries.mapIndexed { index, (name, title) ->
        JSONObject().put("id", name).put("url", "/web/gif-library/files/$name.gif").put("title", title)
            .put("tags", JSONArray(title.split(' '))).put("width", 1).put("height", 1).put("rank", 100 - index)
    }))
}

private val gifTitles = LinkedHashMap<String, String>()

fun StubState.tenorGifs(query: String): List<JSONObject> {
    gifCatalog()
    return gifTitles.filter { (_, title) -> query.isBlank() || query.lowercase().split(' ').all { title.contains(it) } }.map { (name, title) ->
        val url = "https://app.example/web/gif-library/files/$name.gif"
        JSONObject().put("id", name).put("title", title).put("url", url).put("src", url).put("proxy_src", url).put("width", 1).put("height", 1)
    }
}
