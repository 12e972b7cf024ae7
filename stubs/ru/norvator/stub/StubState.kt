// Stands in for the backend's storage and rules: accounts and sessions, guilds with roles, members,
// bans and channels, DMs and groups, messages with reactions and pins, calls, settings, favorites
// and uploaded media, all in memory. Every change goes through here and is dispatched to the
// gateway sessions of the users it concerns, so what one client does, another sees.
package ru.norvator.stub

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubError(val status: Int, message: String, val body: JSONObject? = null) : Exception(message)

fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).toString()

class User(val id: String, var email: String, var username: String, val discriminator: String, var globalName: String?, var password: String) {
    var avatar: String? = null
    var banner: String? = null
    var bio: String? = null
    var status = "online"
    var settings: JSONObject = JSONObject().put("status", "online").put("custom_status", JSONObject.NULL)
        .put("status_resets_at", JSONObject.NULL).put("status_resets_to", JSONObject.NULL)
        .put("theme", "system").put("appearance_revision", 0)
    var favorites = JSONObject().put("channels", JSONArray())
    var favoritesRevision = 0L
    val guildSettings = HashMap<String, JSONObject>()
    var totpSecret: ByteArray? = null
    var smsCode: String? = null
    val devices = LinkedHashMap<String, JSONObject>()

    fun json(self: Boolean = false): JSONObject = JSONObject().put("id", id).put("username", username)
        .put("discriminator", discriminator).put("global_name", globalName ?: JSONObject.NULL)
        .put("avatar", avatar ?: JSONObject.NULL).put("banner", banner ?: JSONObject.NULL)
        .put("accent_color", JSONObject.NULL).put("bio", bio ?: JSONObject.NULL)
        .apply { if (self) put("email", email) }
}

class Member(val userId: String, var nick: String? = null, val roles: MutableSet<String> = linkedSetOf(), val joinedAt: String = now())

class Guild(val id: String, val ownerId: String, name: String) {
    val props = JSONObject().put("name", name).put("icon", JSONObject.NULL).put("banner", JSONObject.NULL)
        .put("description", JSONObject.NULL).put("wallpaper", JSONObject.NULL).put("default_message_notifications", 0)
    val roles = LinkedHashMap<String, JSONObject>()
    val members = LinkedHashMap<String, Member>()
    val bans = LinkedHashMap<String, JSONObject>()
    val stickers = mutableListOf<JSONObject>()
}

class Channel(val id: String, val props: JSONObject) {
    val guildId: String? get() = props.str("guild_id")
    val type: Int get() = props.optInt("type")
    val recipients = linkedSetOf<String>()
    val overwrites = LinkedHashMap<String, JSONObject>()
    val messages = mutableListOf<Message>()
    val pins = LinkedHashMap<String, String>()
    var call: JSONObject? = null
    /** The last ringing version handed out: it keeps rising across the channel's calls, as the app's push ledger expects. */
    var ringVersion = 0L
    var indexed = false
}

class Message(val id: String, val channel: Channel, val authorId: String, var content: String, val type: Int = 0) {
    val timestamp = now()
    var editedTimestamp: String? = null
    var flags = 0L
    var attachments = JSONArray()
    var embeds = JSONArray()
    var stickerItems = JSONArray()
    var reference: JSONObject? = null
    var call: JSONObject? = null
    val reactions = LinkedHashMap<String, MutableSet<String>>()
}

class StubState {
    val lock = Any()
    lateinit var gateway: StubGateway
    private val random = SecureRandom()
    private var nextId = 0L
    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val guilds = LinkedHashMap<String, Guild>()
    val channels = LinkedHashMap<String, Channel>()
    val invites = HashMap<String, String>()
    val media = HashMap<String, Pair<String, ByteArray>>()
    val tickets = HashMap<String, String>()
    val qrLogins = LinkedHashMap<String, JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val crashReports = mutableListOf<JSONObject>()
    val gifShares = mutableListOf<JSONObject>()
    var update: JSONObject? = null

    // Snowflakes: the creation time since the app's epoch (2015-01-01 UTC) above bit 22, always increasing.
    fun id(): String = maxOf(nextId + 1, (System.currentTimeMillis() - 1_420_070_400_000L) shl 22).also { nextId = it }.toString()
    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- accounts ----

    fun user(token: String?): User = token?.let(tokens::get)?.let(users::get) ?: throw StubError(401, "401: Unauthorized")

    fun userById(id: String): User = users[id] ?: throw StubError(404, "Unknown User")

    fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").lowercase()
        val username = body.optString("username")
        if (!email.contains('@')) throw StubError(400, "Invalid email")
        if (username.length < 2) throw StubError(400, "Invalid username")
        if (body.optString("password").length < 8) throw StubError(400, "Password must be at least 8 characters")
        if (!body.optBoolean("consent")) throw StubError(400, "Consent is required")
        if (users.values.any { it.email == email }) throw StubError(400, "Email is already registered")
        val discriminator = ((1..9999).map { "%04d".format(it) } - users.values.filter { it.username == username }.map { it.discriminator }.toSet()).first()
        val user = User(id(), email, username, discriminator, body.str("global_name"), body.optString("password"))
        users[user.id] = user
        return session(user)
    }

    fun session(user: User): JSONObject {
        val token = "${Base64.getUrlEncoder().withoutPadding().encodeToString(user.id.toByteArray())}.${hex(24)}"
        tokens[token] = user.id
        return JSONObject().put("token", token).put("user_id", user.id)
    }

    fun login(body: JSONObject): JSONObject {
        val user = users.values.firstOrNull { it.email == body.optString("email").lowercase() && it.password == body.optString("password") }
            ?: throw StubError(400, "Login or password is invalid")
        if (user.totpSecret == null) return session(user)
        val ticket = hex(16)
        tickets[ticket] = user.id
        return JSONObject().put("mfa", true).put("ticket", ticket).put("totp", true).put("sms", false).put("webauthn", false)
    }

    fun loginTotp(body: JSONObject): JSONObject {
        val user = tickets[body.optString("ticket")]?.let(users::get) ?: throw StubError(400, "Invalid ticket")
        if (!totpValid(user, body.optString("code"))) throw StubError(400, "Invalid two-factor code")
        tickets.remove(body.optString("ticket"))
        return session(user)
    }

    /** RFC 6238 (HMAC-SHA1, 30 s steps, 6 digits), one step of clock drift either way. */
    fun totpCode(secret: ByteArray, step: Long = System.currentTimeMillis() / 30_000): String {
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            .doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 15
        val value = java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(value % 1_000_000)
    }

    fun totpValid(user: User, code: String): Boolean {
        val secret = user.totpSecret ?: return false
        val step = System.currentTimeMillis() / 30_000
        return (-1..1).any { totpCode(secret, step + it) == code.trim() }
    }

    fun logout(token: String) {
        tokens.remove(token)
        gateway.closeToken(token)
    }

    fun deleteAccount(user: User, body: JSONObject) {
        val method = body.str("mfa_method")
        val ok = when {
            user.totpSecret != null || user.smsCode != null -> when (method) {
                "totp" -> totpValid(user, body.optString("mfa_code"))
                "sms" -> user.smsCode != null && user.smsCode == body.optString("mfa_code")
                else -> false
            }
            else -> body.optString("password") == user.password
        }
        if (!ok) throw StubError(400, if (method == null) "Password is invalid" else "Invalid two-factor code")
        guilds.values.filter { user.id in it.members }.forEach { leaveGuild(it, user.id) }
        tokens.entries.filter { it.value == user.id }.map { it.key }.forEach(::logout)
        users.remove(user.id)
    }

    // ---- media ----

    /** Stores a data: URI and returns its hash; animated images get the "a_" prefix. */
    fun storeImage(kind: String, ownerId: String, dataUri: String): String {
        val type = dataUri.substringAfter("data:").substringBefore(';')
        val bytes = Base64.getDecoder().decode(dataUri.substringAfter("base64,"))
        val hash = (if (type == "image/gif") "a_" else "") +
            MessageDigest.getInstance("SHA-1").digest(bytes).take(4).joinToString("") { "%02x".format(it) }
        listOf("webp", "gif", "png").forEach { media["/media/$kind/$ownerId/$hash.$it"] = type to bytes }
        return hash
    }

    // ---- permissions ----

    val allPermissions: BigInteger = BigInteger.ONE.shiftLeft(54).subtract(BigInteger.ONE)

    fun permissions(guild: Guild, userId: String, channel: Channel? = null): BigInteger {
        if (guild.ownerId == userId) return allPermissions
        val member = guild.members[userId] ?: return BigInteger.ZERO
        var bits = (member.roles + guild.id).mapNotNull { guild.roles[it] }
            .fold(BigInteger.ZERO) { acc, role -> acc.or(BigInteger(role.optString("permissions", "0"))) }
        if (bits.testBit(3)) return allPermissions
        if (channel != null) {
            fun apply(target: String) = channel.overwrites[target]?.let {
                bits = bits.andNot(BigInteger(it.optString("deny", "0"))).or(BigInteger(it.optString("allow", "0")))
            }
            apply(guild.id)
            member.roles.forEach(::apply)
            apply(userId)
        }
        return bits
    }

    fun require(guild: Guild, userId: String, bit: Int, channel: Channel? = null) {
        if (!permissions(guild, userId, channel).testBit(bit)) throw StubError(403, "Missing Permissions")
    }

    fun guildOf(id: String, userId: String): Guild =
        guilds[id]?.takeIf { userId in it.members } ?: throw StubError(404, "Unknown Guild")

    fun canView(channel: Channel, userId: String): Boolean {
        val guild = channel.guildId?.let(guilds::get) ?: return userId in channel.recipients
        return userId in guild.members && permissions(guild, userId, channel).testBit(10)
    }

    fun channelOf(id: String, userId: String): Channel =
        channels[id]?.takeIf { canView(it, userId) } ?: throw StubError(404, "Unknown Channel")

    fun viewers(channel: Channel): List<String> =
        channel.guildId?.let(guilds::get)?.members?.keys?.filter { canView(channel, it) } ?: channel.recipients.toList()

    // ---- JSON views ----

    fun guildJson(guild: Guild, userId: String): JSONObject = JSONObject(guild.props.toString())
        .put("id", guild.id).put("owner_id", guild.ownerId)
        .put("permissions", permissions(guild, userId).toString())
        .put("roles", JSONArray(guild.roles.values.toList()))

    fun channelJson(channel: Channel): JSONObject = JSONObject(channel.props.toString()).put("id", channel.id).apply {
        if (channel.guildId == null) put("recipients", JSONArray(channel.recipients.mapNotNull(users::get).map { it.json() }))
        put("permission_overwrites", JSONArray(channel.overwrites.values.toList()))
    }

    fun memberJson(guild: Guild, member: Member): JSONObject {
        val user = users[member.userId]
        val role = member.roles.mapNotNull(guild.roles::get).maxByOrNull { it.optInt("position") }
        return JSONObject().put("user", user?.json()).put("user_id", member.userId).put("guild_id", guild.id)
            .put("nick", member.nick ?: JSONObject.NULL).put("nickname", member.nick ?: "")
            .put("display_name", member.nick ?: user?.globalName ?: user?.username ?: "")
            .put("username", user?.username ?: "").put("about", user?.bio ?: "").put("avatar", user?.avatar ?: JSONObject.NULL)
            .put("status", user?.let(::liveStatus) ?: "offline").put("role_name", role?.optString("name") ?: "")
            .put("roles", JSONArray(member.roles.toList())).put("joined_at", member.joinedAt).put("bot", false)
    }

    fun liveStatus(user: User): String = if (gateway.online(user.id)) user.status else "offline"

    fun messageJson(message: Message, viewerId: String?): JSONObject {
        val channel = message.channel
        val json = JSONObject().put("id", message.id).put("channel_id", channel.id)
            .put("guild_id", channel.guildId ?: JSONObject.NULL).put("channel_type", channel.type)
            .put("author", users[message.authorId]?.json() ?: JSONObject().put("id", message.authorId).put("username", "Deleted User"))
            .put("content", message.content).put("timestamp", message.timestamp)
            .put("edited_timestamp", message.editedTimestamp ?: JSONObject.NULL).put("type", message.type)
            .put("flags", message.flags).put("pinned", message.id in channel.pins)
            .put("attachments", message.attachments).put("embeds", message.embeds).put("sticker_items", message.stickerItems)
            .put("reactions", JSONArray(message.reactions.filterValues { it.isNotEmpty() }.map { (key, users) ->
                JSONObject().put("emoji", JSONObject().put("name", key.substringBefore(':')).put("id", key.substringAfter(':', "").ifEmpty { null } ?: JSONObject.NULL))
                    .put("count", users.size).put("me", viewerId in users)
            }))
        val mentions = Regex("<@!?(\\d+)>").findAll(message.content).map { it.groupValues[1] }.distinct().mapNotNull(users::get)
        json.put("mentions", JSONArray(mentions.map { it.json() }.toList()))
            .put("mention_roles", JSONArray(Regex("<@&(\\d+)>").findAll(message.content).map { it.groupValues[1] }.distinct().toList()))
            .put("mention_everyone", message.content.contains("@everyone") || message.content.contains("@here"))
        message.call?.let { json.put("call", it) }
        message.reference?.let { reference ->
            json.put("message_reference", reference)
            if (reference.optInt("type") == 0) channels[reference.optString("channel_id")]?.messages
                ?.firstOrNull { it.id == reference.optString("message_id") }
                ?.let { json.put("referenced_message", JSONObject().put("id", it.id).put("author", users[it.authorId]?.json()).put("content", it.content)) }
        }
        return json
    }

    // ---- guilds ----

    fun createGuild(owner: User, name: String): Guild {
        if (name.trim().length !in 2..100) throw StubError(400, "Name must be between 2 and 100 characters")
        val guild = Guild(id(), owner.id, name.trim())
        guilds[guild.id] = guild
        // The @everyone role shares the guild's id: create invite, reactions, view, send, embed,
        // attach, read history, connect, speak, voice activity, change nickname, video.
        val everyone = listOf(0, 6, 9, 10, 11, 14, 15, 16, 20, 21, 25, 26).fold(BigInteger.ZERO) { acc, bit -> acc.setBit(bit) }
        guild.roles[guild.id] = JSONObject().put("id", guild.id).put("name", "@everyone").put("permissions", everyone.toString())
            .put("position", 0).put("color", 0).put("hoist", false).put("mentionable", false)
        guild.members[owner.id] = Member(owner.id)
        val category = createChannel(guild, JSONObject().put("name", "Text Channels").put("type", 4), dispatch = false)
        createChannel(guild, JSONObject().put("name", "general").put("type", 0).put("parent_id", category.id), dispatch = false)
        createChannel(guild, JSONObject().put("name", "General").put("type", 2).put("parent_id", category.id), dispatch = false)
        gateway.dispatch(listOf(owner.id), "GUILD_CREATE") { readyGuild(guild, it) }
        return guild
    }

    fun readyGuild(guild: Guild, userId: String): JSONObject = guildJson(guild, userId).put("unavailable", false)
        .put("members", JSONArray(guild.members.values.map { memberJson(guild, it) }))
        .put("channels", JSONArray(channels.values.filter { it.guildId == guild.id && canView(it, userId) }.map(::channelJson)))
        .put("voice_states", JSONArray(gateway.voiceStates.values.filter { it.str("guild_id") == guild.id }))

    fun createChannel(guild: Guild, body: JSONObject, dispatch: Boolean = true): Channel {
        val name = body.optString("name").trim()
        if (name.isEmpty() || name.length > 100) throw StubError(400, "Name must be between 1 and 100 characters")
        val channel = Channel(id(), JSONObject(body.toString()).put("guild_id", guild.id).put("name", name).put("type", body.optInt("type", 0))
            .put("position", body.optInt("position", channels.values.count { it.guildId == guild.id })))
        body.optJSONArray("permission_overwrites").objects().forEach { channel.overwrites[it.optString("id")] = it }
        channel.props.remove("permission_overwrites")
        channels[channel.id] = channel
        if (dispatch) gateway.dispatch(viewers(channel), "CHANNEL_CREATE") { channelJson(channel) }
        return channel
    }

    fun updateChannel(channel: Channel, body: JSONObject) {
        val before = viewers(channel)
        body.keys().forEach { key -> if (key !in setOf("id", "guild_id", "type", "recipients", "owner_id")) channel.props.put(key, body.get(key)) }
        body.optJSONArray("permission_overwrites")?.let { list -> channel.overwrites.clear(); list.objects().forEach { channel.overwrites[it.optString("id")] = it } }
        channel.props.remove("permission_overwrites")
        channelVisibilityChanged(channel, before)
    }

    /** Sends CHANNEL_UPDATE to those who still see it, CHANNEL_DELETE to those who lost it. */
    fun channelVisibilityChanged(channel: Channel, before: List<String>) {
        val after = viewers(channel)
        gateway.dispatch(after.filter { it in before }, "CHANNEL_UPDATE") { channelJson(channel) }
        gateway.dispatch(after.filter { it !in before }, "CHANNEL_CREATE") { channelJson(channel) }
        gateway.dispatch(before.filter { it !in after }, "CHANNEL_DELETE") { channelJson(channel) }
    }

    fun deleteChannel(channel: Channel) {
        val viewers = viewers(channel)
        channels.remove(channel.id)
        gateway.dispatch(viewers, "CHANNEL_DELETE") { channelJson(channel) }
    }

    fun joinGuild(guild: Guild, user: User) {
        if (user.id in guild.bans) throw StubError(403, "You are banned from this guild")
        if (user.id in guild.members) return
        guild.members[user.id] = Member(user.id)
        gateway.dispatch(listOf(user.id), "GUILD_CREATE") { readyGuild(guild, it) }
        gateway.dispatch(guild.members.keys - user.id, "GUILD_MEMBER_ADD") { memberJson(guild, guild.members.getValue(user.id)) }
    }

    fun leaveGuild(guild: Guild, userId: String) {
        if (guild.ownerId == userId && guild.members.size > 1) throw StubError(400, "Transfer ownership before leaving")
        val member = guild.members.remove(userId) ?: throw StubError(404, "Unknown Member")
        gateway.dispatch(listOf(userId), "GUILD_DELETE") { JSONObject().put("id", guild.id).put("guild_id", guild.id) }
        gateway.dispatch(guild.members.keys, "GUILD_MEMBER_REMOVE") { memberJson(guild, member) }
        if (guild.members.isEmpty()) {
            guilds.remove(guild.id)
            channels.values.removeIf { it.guildId == guild.id }
        }
    }

    fun guildUpdated(guild: Guild) = gateway.dispatch(guild.members.keys, "GUILD_UPDATE") { guildJson(guild, it) }

    fun memberUpdated(guild: Guild, member: Member) {
        gateway.dispatch(guild.members.keys, "GUILD_MEMBER_UPDATE") { memberJson(guild, member) }
        // Roles can change what a member sees.
        gateway.dispatch(listOf(member.userId), "GUILD_UPDATE") { readyGuild(guild, it) }
    }

    // ---- private channels ----

    fun openPrivateChannel(user: User, body: JSONObject): Channel {
        val recipient = body.str("recipient_id")
        if (recipient != null) {
            userById(recipient)
            channels.values.firstOrNull { it.type == 1 && it.recipients == setOf(user.id, recipient) }?.let { return it }
            return newPrivateChannel(1, user.id, listOf(user.id, recipient))
        }
        val ids = body.optJSONArray("recipients").strings()
        if (ids.size !in 1..9 || ids.toSet().size != ids.size) throw StubError(400, "A group needs 1 to 9 distinct recipients")
        ids.forEach(::userById)
        // Unless a new group is forced, the group of exactly these members opens again.
        if (!body.optBoolean("force_new_group")) channels.values.firstOrNull { it.type == 3 && it.recipients == setOf(user.id) + ids }?.let { return it }
        return newPrivateChannel(3, user.id, listOf(user.id) + ids)
    }

    private fun newPrivateChannel(type: Int, ownerId: String, members: List<String>): Channel {
        val channel = Channel(id(), JSONObject().put("type", type).put("guild_id", JSONObject.NULL)
            .put("owner_id", if (type == 3) ownerId else JSONObject.NULL).put("name", JSONObject.NULL).put("position", 0))
        channel.recipients += members
        channels[channel.id] = channel
        gateway.dispatch(channel.recipients, "CHANNEL_CREATE") { channelJson(channel) }
        return channel
    }

    // ---- messages ----

    fun postMessage(user: User, channel: Channel, body: JSONObject, uploads: Map<String, Pair<String, ByteArray>> = emptyMap()): Message {
        channel.guildId?.let(guilds::get)?.let { require(it, user.id, 11, channel) }
        if (channel.type == 1 && channel.recipients.any { other -> relationshipType(other, user.id) == 2 || relationshipType(user.id, other) == 2 })
            throw StubError(403, "Cannot send messages to this user")
        val message = Message(id(), channel, user.id, body.optString("content"))
        message.flags = body.optLong("flags")
        body.optJSONArray("embeds")?.let { message.embeds = it }
        body.optJSONObject("message_reference")?.let { reference ->
            message.reference = reference
            if (reference.optInt("type") == 1) {
                val source = channelOf(reference.optString("channel_id"), user.id).messages.firstOrNull { it.id == reference.optString("message_id") }
                    ?: throw StubError(404, "Unknown Message")
                message.content = source.content; message.attachments = source.attachments; message.embeds = source.embeds; message.stickerItems = source.stickerItems
            }
        }
        body.optJSONArray("sticker_ids").strings().forEach { id ->
            val sticker = guilds.values.flatMap { it.stickers }.firstOrNull { it.optString("id") == id } ?: throw StubError(400, "Unknown Sticker")
            message.stickerItems.put(JSONObject().put("id", id).put("name", sticker.optString("name")).put("format_type", sticker.optInt("format_type", 1)))
        }
        body.optJSONArray("attachments").objects().forEach { meta ->
            val (type, bytes) = uploads["files[${meta.optString("id")}]"] ?: throw StubError(400, "Missing file for attachment ${meta.optString("id")}")
            val attachmentId = id()
            val filename = meta.optString("filename").substringAfterLast('/').ifBlank { "file" }
            val path = "/media/attachments/${channel.id}/$attachmentId/$filename"
            media[path] = type to bytes
            message.attachments.put(JSONObject().put("id", attachmentId).put("filename", filename).put("size", bytes.size)
                .put("url", "https://chat.example$path").put("content_type", type)
                .apply { listOf("title", "duration", "waveform").forEach { key -> meta.opt(key)?.let { put(key, it) } } })
        }
        if (message.content.isBlank() && message.attachments.length() == 0 && message.embeds.length() == 0 && message.stickerItems.length() == 0)
            throw StubError(400, "Cannot send an empty message")
        channel.messages += message
        channel.props.put("last_message_id", message.id)
        gateway.dispatch(viewers(channel), "MESSAGE_CREATE") { messageJson(message, it) }
        return message
    }

    fun message(channel: Channel, id: String): Message = channel.messages.firstOrNull { it.id == id } ?: throw StubError(404, "Unknown Message")

    fun messageUpdated(message: Message) =
        gateway.dispatch(viewers(message.channel), "MESSAGE_UPDATE") { messageJson(message, it) }

    fun deleteMessage(user: User, message: Message) {
        val guild = message.channel.guildId?.let(guilds::get)
        if (message.authorId != user.id) guild?.let { require(it, user.id, 13, message.channel) } ?: throw StubError(403, "Cannot delete another user's message")
        message.channel.messages.remove(message)
        message.channel.pins.remove(message.id)
        gateway.dispatch(viewers(message.channel), "MESSAGE_DELETE") {
            JSONObject().put("id", message.id).put("channel_id", message.channel.id).put("guild_id", message.channel.guildId ?: JSONObject.NULL)
        }
    }

    fun search(user: User, body: JSONObject): JSONObject {
        val scope = body.str("context_guild_id")?.let { guildId -> guildOf(guildId, user.id); channels.values.filter { it.guildId == guildId && canView(it, user.id) } }
            ?: listOf(channelOf(body.optString("context_channel_id"), user.id))
        // A scope searched for the first time is being indexed: that answer comes once, the next
        // search reads the index.
        if (scope.any { !it.indexed }) {
            scope.forEach { it.indexed = true }
            return JSONObject().put("code", "CHANNEL_INDEXING").put("indexing", true).put("message", "Index is being built")
        }
        val text = body.optString("content").lowercase()
        val has = body.optJSONArray("has").strings()
        val hits = scope.flatMap { it.messages }.filter { m ->
            (text.isEmpty() || m.content.lowercase().contains(text)) && has.all { kind ->
                val types = m.attachments.objects().map { it.optString("content_type") }
                when (kind) {
                    "link" -> m.content.contains("https://") || m.content.contains("http://")
                    "embed" -> m.embeds.length() > 0
                    "file" -> m.attachments.length() > 0
                    "image" -> types.any { it.startsWith("image/") } || m.embeds.objects().any { it.has("image") }
                    "video" -> types.any { it.startsWith("video/") } || m.embeds.objects().any { it.has("video") }
                    "sound" -> types.any { it.startsWith("audio/") }
                    "sticker" -> m.stickerItems.length() > 0
                    else -> false
                }
            }
        }.sortedByDescending { it.id.toLong() }
        val perPage = body.optInt("hits_per_page", 25).coerceIn(1, 25)
        val page = body.optInt("page", 1).coerceAtLeast(1)
        return JSONObject().put("messages", JSONArray(hits.drop((page - 1) * perPage).take(perPage).map { messageJson(it, user.id) }))
            .put("total", hits.size).put("page", page).put("hits_per_page", perPage)
    }

    // ---- relationships ----

    /** Per user: the other user's id to JSON {type, since, nickname}. */
    val relationships = HashMap<String, LinkedHashMap<String, JSONObject>>()

    fun relationshipType(owner: String, other: String): Int = relationships[owner]?.get(other)?.optInt("type") ?: 0

    fun relationshipJson(owner: String, other: String): JSONObject? = relationships[owner]?.get(other)?.let {
        JSONObject(it.toString()).put("id", other).put("user", users[other]?.json())
    }

    fun setRelationship(owner: String, other: String, type: Int?) {
        val mine = relationships.getOrPut(owner) { LinkedHashMap() }
        if (type == null) {
            if (mine.remove(other) != null) gateway.dispatch(listOf(owner), "RELATIONSHIP_REMOVE") { JSONObject().put("id", other).put("type", 0) }
        } else {
            mine[other] = JSONObject().put("type", type).put("since", now()).put("nickname", JSONObject.NULL)
            gateway.dispatch(listOf(owner), "RELATIONSHIP_ADD") { relationshipJson(owner, other)!! }
        }
    }

    fun friendRequest(user: User, otherId: String) {
        if (otherId == user.id) throw StubError(400, "Cannot befriend yourself")
        userById(otherId)
        if (relationshipType(otherId, user.id) == 2) throw StubError(403, "Cannot send a friend request to this user")
        when (relationshipType(user.id, otherId)) {
            1 -> return
            3 -> { setRelationship(user.id, otherId, 1); setRelationship(otherId, user.id, 1) }
            else -> { setRelationship(user.id, otherId, 4); setRelationship(otherId, user.id, 3) }
        }
    }

    // ---- presence, settings, calls ----

    fun presenceJson(user: User): JSONObject = JSONObject().put("user", JSONObject().put("id", user.id)).put("user_id", user.id)
        .put("status", liveStatus(user)).put("custom_status", user.settings.opt("custom_status") ?: JSONObject.NULL)

    /** Everyone who shares a guild or a relationship with the user, and the user. */
    fun audienceOf(userId: String): Set<String> =
        guilds.values.filter { userId in it.members }.flatMap { it.members.keys }.toSet() +
            relationships[userId].orEmpty().filterValues { it.optInt("type") != 2 }.keys + userId

    fun presenceChanged(user: User) = gateway.dispatch(audienceOf(user.id), "PRESENCE_UPDATE") { presenceJson(user) }

    fun patchSettings(user: User, body: JSONObject): JSONObject {
        body.keys().forEach { key -> if (key != "appearance_revision") user.settings.put(key, body.get(key)) }
        if (body.has("appearance") || body.has("theme")) user.settings.put("appearance_revision", user.settings.optLong("appearance_revision") + 1)
        if (body.has("status")) {
            user.status = body.optString("status", "online")
            presenceChanged(user)
        } else if (body.has("custom_status")) presenceChanged(user)
        gateway.dispatch(listOf(user.id), "USER_SETTINGS_UPDATE") { JSONObject(user.settings.toString()).put("user_id", user.id) }
        return user.settings
    }

    fun favoritesJson(user: User): JSONObject = JSONObject().put("revision", user.favoritesRevision).put("favorites", user.favorites)

    fun putFavorites(user: User, body: JSONObject): JSONObject {
        if (body.optLong("revision", -1) != user.favoritesRevision)
            throw StubError(409, "Favorites changed elsewhere", JSONObject().put("message", "Favorites changed elsewhere").put("current", favoritesJson(user)))
        user.favorites = body.optJSONObject("favorites") ?: throw StubError(400, "favorites is required")
        user.favoritesRevision += 1
        gateway.dispatch(listOf(user.id), "USER_FAVORITES_UPDATE") { favoritesJson(user).put("user_id", user.id) }
        return favoritesJson(user)
    }

    fun patchGuildSettings(user: User, scope: String, body: JSONObject): JSONObject {
        if (scope != "@me") guildOf(scope, user.id)
        val current = user.guildSettings.getOrPut(scope) { JSONObject().put("guild_id", if (scope == "@me") JSONObject.NULL else scope).put("version", 0) }
        body.keys().forEach { current.put(it, body.get(it)) }
        current.put("version", current.optLong("version") + 1)
        gateway.dispatch(listOf(user.id), "USER_GUILD_SETTINGS_UPDATE") { current }
        return current
    }

    fun callState(channel: Channel): JSONObject = channel.call ?: JSONObject().put("channel_id", channel.id).put("message_id", JSONObject.NULL)
        .put("ringing", JSONArray()).put("ringing_versions", JSONObject()).put("ringing_expires_at", JSONObject()).put("ringing_actors", JSONObject())

    fun ring(user: User, channel: Channel, recipients: List<String>) {
        if (channel.guildId != null) throw StubError(400, "Calls are for private channels")
        val call = channel.call ?: callState(channel).also { state ->
            val message = Message(id(), channel, user.id, "", type = 3)
            message.call = JSONObject().put("participants", JSONArray().put(user.id)).put("ended_timestamp", JSONObject.NULL)
            channel.messages += message
            gateway.dispatch(viewers(channel), "MESSAGE_CREATE") { messageJson(message, it) }
            state.put("message_id", message.id)
            channel.call = state
        }
        val targets = recipients.ifEmpty { channel.recipients.toList() - user.id }.filter { it in channel.recipients && it != user.id }
        val ringing = call.getJSONArray("ringing")
        val version = ++channel.ringVersion
        targets.forEach { target ->
            if (target !in ringing.strings()) ringing.put(target)
            call.getJSONObject("ringing_versions").put(target, version)
            call.getJSONObject("ringing_expires_at").put(target, System.currentTimeMillis() + 60_000)
            call.getJSONObject("ringing_actors").put(target, user.id)
        }
        call.put("push_version", version)
        gateway.dispatch(viewers(channel), "CALL_UPDATE") { callState(channel) }
    }

    fun stopRinging(user: User, channel: Channel, body: JSONObject) {
        val call = channel.call ?: return
        val targets = body.optJSONArray("recipients").strings().ifEmpty { listOf(user.id) }
        // The decline worker names the ringing it saw; a newer ring is left alone.
        if (body.has("expected_message_id") && body.optString("expected_message_id") != call.optString("message_id")) return
        if (body.has("expected_ringing_version") && body.optLong("expected_ringing_version") != call.getJSONObject("ringing_versions").optLong(user.id)) return
        val left = call.getJSONArray("ringing").strings() - targets.toSet()
        call.put("ringing", JSONArray(left))
        targets.forEach { call.getJSONObject("ringing_expires_at").remove(it) }
        call.put("push_version", ++channel.ringVersion)
        gateway.dispatch(viewers(channel), "CALL_UPDATE") { callState(channel) }
    }

    /** A private call ends when nobody is ringing and nobody is left in its voice channel. */
    fun voiceLeft(channelId: String) {
        val channel = channels[channelId] ?: return
        val call = channel.call ?: return
        if (gateway.voiceStates.values.any { it.str("channel_id") == channelId }) return
        channel.call = null
        channel.messages.firstOrNull { it.id == call.optString("message_id") }?.let { message ->
            message.call?.put("ended_timestamp", now())
            messageUpdated(message)
        }
        gateway.dispatch(viewers(channel), "CALL_UPDATE") { callState(channel) }
    }
}
