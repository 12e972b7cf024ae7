/*
 * Converts JSON payloads into the app's model objects for users, guilds, channels, relationships,
 * profiles, messages and voice events. Each parser that builds images takes the bootstrap, whose
 * mediaBaseUrl is the root for every media URL built through toMediaUrl or guildWallpaperMediaUrl.
 * Nested data reuses the same functions: parseUser builds relationship users, profile users,
 * mutual friends and message authors. mapObjects, optNullableString and optNullableInt turn absent
 * or JSON-null fields into null or skipped entries. The parsers keep no shared state, so call
 * order does not matter; applyGuildWallpaperUpdate is the one that merges new fields into an
 * existing guild.
 */
package ru.norvator.app.core

import java.math.BigInteger
import java.time.OffsetDateTime
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

import ru.norvator.app.ui.l10n

/**
 * id and username are required, so getString throws JSONException when either is missing. A
 * missing discriminator becomes "0". Avatar and banner hashes become URLs under the user id at
 * sizes 160 and 1024, and an absent or blank hash leaves the URL null.
 */
internal fun parseUser(json: JSONObject, bootstrap: NorvaTorBootstrap): NorvaTorUser =
    NorvaTorUser(
        id = json.getString("id"),
        username = json.getString("username"),
        discriminator = json.optString("discriminator", "0"),
        globalName = json.optNullableString("global_name"),
        avatarUrl = json.optNullableString("avatar")
            ?.toMediaUrl(bootstrap.mediaBaseUrl, "avatars", json.getString("id"), 160),
        bannerUrl = json.optNullableString("banner")
            ?.toMediaUrl(bootstrap.mediaBaseUrl, "banners", json.getString("id"), 1024),
        accentColor = json.optNullableInt("accent_color"),
        email = json.optNullableString("email"),
        bio = json.optNullableString("bio"),
    )

/**
 * Wallpaper width or height of zero or less is stored as null. The wallpaper URL is built from the
 * raw hash, so guildWallpaperMediaUrl receives null when the guild has no wallpaper.
 */
internal fun parseGuild(json: JSONObject, bootstrap: NorvaTorBootstrap): NorvaTorGuild =
    NorvaTorGuild(
        id = json.getString("id"),
        name = json.getString("name"),
        iconUrl = json.optNullableString("icon")
            ?.toMediaUrl(bootstrap.mediaBaseUrl, "icons", json.getString("id"), 160),
        bannerUrl = json.optNullableString("banner")
            ?.toMediaUrl(bootstrap.mediaBaseUrl, "banners", json.getString("id"), 1024),
        wallpaperHash = json.optNullableString("wallpaper"),
        wallpaperWidth = json.optNullableInt("wallpaper_width")?.takeIf { it > 0 },
        wallpaperHeight = json.optNullableInt("wallpaper_height")?.takeIf { it > 0 },
        wallpaperUrl = guildWallpaperMediaUrl(
            origin = "https://app.example",
            mediaBaseUrl = bootstrap.mediaBaseUrl,
            guildId = json.getString("id"),
            hash = json.optNullableString("wallpaper"),
        ),
    )

/**
 * Treats json as a partial update: only keys that are present change the wallpaper fields, and the
 * URL is always rebuilt from the resulting hash.
 */
internal fun applyGuildWallpaperUpdate(
    current: NorvaTorGuild,
    json: JSONObject,
    bootstrap: NorvaTorBootstrap,
): NorvaTorGuild {
    // A missing "wallpaper" key keeps the current hash, while a key that is null or blank clears
    // it.
    val wallpaperHash = if (json.has("wallpaper")) json.optNullableString("wallpaper") else current.wallpaperHash
    // Stored dimensions only stay valid while the wallpaper hash is unchanged.
    val wallpaperWidth = when {
        // Example: current hash h1 with width 800; an update to h2 without wallpaper_width gives
        // null, an update with no wallpaper key keeps h1 and 800, and wallpaper null clears the
        // width.
        wallpaperHash == null -> null
        json.has("wallpaper_width") -> json.optNullableInt("wallpaper_width")?.takeIf { it > 0 }
        // A new hash with no new dimensions drops the old ones, because they described the
        // previous image.
        wallpaperHash != current.wallpaperHash -> null
        else -> current.wallpaperWidth
    }
    val wallpaperHeight = when {
        wallpaperHash == null -> null
        json.has("wallpaper_height") -> json.optNullableInt("wallpaper_height")?.takeIf { it > 0 }
        wallpaperHash != current.wallpaperHash -> null
        else -> current.wallpaperHeight
    }
    // The guild id comes from current rather than json, so updates that omit "id" still produce a
    // valid URL.
    return current.copy(
        wallpaperHash = wallpaperHash,
        wallpaperWidth = wallpaperWidth,
        wallpaperHeight = wallpaperHeight,
        wallpaperUrl = guildWallpaperMediaUrl(
            origin = "https://app.example",
            mediaBaseUrl = bootstrap.mediaBaseUrl,
            guildId = current.id,
            hash = wallpaperHash,
        ),
    )
}

/**
 * type and position default to 0. A recipient's name prefers global_name and falls back to
 * username, which is empty when missing. A missing recipients array gives an empty list.
 */
internal fun parseChannel(json: JSONObject, bootstrap: NorvaTorBootstrap): NorvaTorChannel =
    NorvaTorChannel(
        id = json.getString("id"),
        guildId = json.optNullableString("guild_id"),
        name = json.optNullableString("name"),
        topic = json.optNullableString("topic"),
        iconUrl = json.optNullableString("icon")
            ?.toMediaUrl(bootstrap.mediaBaseUrl, "icons", json.getString("id"), 160),
        type = json.optInt("type", 0),
        position = json.optInt("position", 0),
        recipients = json.optJSONArray("recipients")?.mapObjects { recipient ->
            NorvaTorChannelRecipient(
                id = recipient.getString("id"),
                name = recipient.optNullableString("global_name") ?: recipient.optString("username"),
                avatarUrl = recipient.optNullableString("avatar")
                    ?.toMediaUrl(bootstrap.mediaBaseUrl, "avatars", recipient.getString("id"), 160),
            )
        }.orEmpty(),
        ownerId = json.optNullableString("owner_id"),
        parentId = json.optNullableString("parent_id"),
        url = json.optNullableString("url"),
    )

/**
 * since is read with optString, so a missing value becomes an empty string rather than null. The
 * user object is optional.
 */
internal fun parseRelationship(json: JSONObject, bootstrap: NorvaTorBootstrap): NorvaTorRelationship =
    NorvaTorRelationship(
        id = json.getString("id"),
        type = json.optInt("type", 0),
        user = json.optJSONObject("user")?.let { parseUser(it, bootstrap) },
        since = json.optString("since"),
        nickname = json.optNullableString("nickname"),
    )

internal fun parseUserProfile(json: JSONObject, bootstrap: NorvaTorBootstrap): NorvaTorUserProfile {
    val user = parseUser(json.getJSONObject("user"), bootstrap)
    val userProfile = json.optJSONObject("user_profile")
    val guildMemberProfile = json.optJSONObject("guild_member_profile")
    // The bio is chosen in order of priority: the guild member profile, then the user profile,
    // then the bio on the user object.
    val bio = guildMemberProfile?.optNullableString("bio")
        ?: userProfile?.optNullableString("bio")
        ?: user.bio
    // The copied user carries the chosen bio, so user.bio and bio always agree.
    return NorvaTorUserProfile(
        user = user.copy(bio = bio),
        bio = bio,
        mutualFriends = json.optJSONArray("mutual_friends")?.mapObjects { parseUser(it, bootstrap) }.orEmpty(),
        mutualGuilds = json.optJSONArray("mutual_guilds")?.mapObjects { guild ->
            NorvaTorMutualGuild(
                id = guild.getString("id"),
                nick = guild.optNullableString("nick"),
            )
        }.orEmpty(),
    )
}

/**
 * currentUserId defaults to null, and in that case the author is kept unchanged, email included.
 */
internal fun parseMessage(
    json: JSONObject,
    bootstrap: NorvaTorBootstrap,
    currentUserId: String? = null,
): NorvaTorMessage {
    val authorJson = json.getJSONObject("author")
    val author = parseUser(authorJson, bootstrap)
    // Attachment id, url and filename fall back to empty strings. Numeric fields stay null when
    // missing.
    val attachments = json.optJSONArray("attachments")?.mapObjects { attachment ->
        NorvaTorMessageAttachment(
            id = attachment.optString("id"),
            url = attachment.optString("url"),
            filename = attachment.optString("filename"),
            contentType = attachment.optNullableString("content_type"),
            width = attachment.optNullableInt("width"),
            height = attachment.optNullableInt("height"),
            duration = attachment.optNullableInt("duration"),
            waveform = attachment.optNullableString("waveform"),
        )
    }.orEmpty()
    val embeds = json.optJSONArray("embeds")?.mapObjects { embed ->
        NorvaTorMessageEmbed(
            type = embed.optNullableString("type"),
            title = embed.optNullableString("title"),
            description = embed.optNullableString("description"),
            url = embed.optNullableString("url"),
            providerName = embed.optJSONObject("provider")?.optNullableString("name"),
            imageUrl = embed.optJSONObject("image")?.optNullableString("url"),
            thumbnailUrl = embed.optJSONObject("thumbnail")?.optNullableString("url"),
            videoUrl = embed.optJSONObject("video")?.optNullableString("url"),
        )
    }.orEmpty()
    // ended is true only when ended_timestamp is present and non-blank.
    val callEvent = json.optJSONObject("call")?.let { call ->
        NorvaTorCallEvent(ended = call.optNullableString("ended_timestamp") != null)
    }
    // Example: an emoji named "party" with id "123" gives the key "party:123" and the label
    // "party". An emoji without an id uses its name as the key, and a blank name becomes
    // "reaction".
    val reactionDetails = json.optJSONArray("reactions")?.mapObjects { reaction ->
        val emoji = reaction.getJSONObject("emoji")
        val baseLabel = emoji.optString("name").ifBlank { "reaction" }
        val emojiId = emoji.optNullableString("id")
        val reactionKey = if (emojiId == null) baseLabel else "$baseLabel:$emojiId"
        NorvaTorReaction(
            emoji = reactionKey,
            label = baseLabel,
            count = reaction.optInt("count", 1),
            mine = reaction.optBoolean("me"),
        )
    }.orEmpty()
    // reactions is a flat summary such as "party 3", built from reactionDetails. The count
    // defaults to 1 when missing.
    return NorvaTorMessage(
        id = json.getString("id"),
        channelId = json.getString("channel_id"),
        // The signed-in user's own e-mail is not carried along with messages.
        author = if (currentUserId != null && author.id == currentUserId)
            author.copy(email = null)
        else
            author,
        content = json.optString("content").ifBlank { "" },
        timestamp = formatIsoTimestamp(json.optString("timestamp")),
        editedTimestamp = json.optNullableString("edited_timestamp")?.let(::formatIsoTimestamp),
        reactions = reactionDetails.map { "${it.label} ${it.count}" },
        referencedMessage = json.optJSONObject("referenced_message")?.let { reference ->
            NorvaTorMessageReference(
                messageId = reference.optString("id"),
                authorName = reference.optJSONObject("author")?.optNullableString("global_name")
                    ?: reference.optJSONObject("author")?.optString("username")
                    ?: "",
                content = reference.optString("content").ifBlank { "[Message]" },
            )
        },
        attachments = attachments,
        embeds = embeds,
        call = callEvent,
        type = json.optInt("type", 0),
        stickers = (json.optJSONArray("stickers") ?: json.optJSONArray("sticker_items"))?.mapObjects { s ->
            val stickerId = s.getString("id")
            // A format_type of 4 selects a gif URL. Any other value, or a missing field (read as
            // 1), selects png.
            val ext = if (s.optInt("format_type", 1) == 4) "gif" else "png"
            // A missing name falls back to the localized label. The "stickers" array wins over
            // "sticker_items" whenever it is present.
            NorvaTorMessageSticker(
                id = stickerId,
                name = s.optString("name", l10n("Стикер")),
                url = "${bootstrap.mediaBaseUrl}/stickers/$stickerId.$ext?size=320",
            )
        }.orEmpty(),
        reactionDetails = reactionDetails,
        pinned = json.optBoolean("pinned"),
    )
}

/**
 * user_id is required. Every flag defaults to false, and the ids stay null when missing or blank.
 */
internal fun parseVoiceState(json: JSONObject): NorvaTorVoiceState =
    NorvaTorVoiceState(
        userId = json.getString("user_id"),
        guildId = json.optNullableString("guild_id"),
        channelId = json.optNullableString("channel_id"),
        sessionId = json.optNullableString("session_id"),
        connectionId = json.optNullableString("connection_id"),
        selfMute = json.optBoolean("self_mute", false),
        selfDeaf = json.optBoolean("self_deaf", false),
        selfVideo = json.optBoolean("self_video", false),
        selfStream = json.optBoolean("self_stream", false),
        mute = json.optBoolean("mute", false),
        deaf = json.optBoolean("deaf", false),
        suppress = json.optBoolean("suppress", false),
        viewerStreamKey = json.optNullableString("viewer_stream_key"),
        moveToChannelId = json.optNullableString("move_to_channel_id"),
    )

/**
 * token and endpoint are required, so getString throws when either is missing.
 */
internal fun parseVoiceServerUpdate(json: JSONObject): NorvaTorVoiceServerUpdate =
    NorvaTorVoiceServerUpdate(
        token = json.getString("token"),
        endpoint = json.getString("endpoint"),
        connectionId = json.optNullableString("connection_id"),
        guildId = json.optNullableString("guild_id"),
        channelId = json.optNullableString("channel_id"),
    )

/**
 * Entries that are not objects, such as nulls, strings or numbers, are skipped silently. The
 * result keeps the array's order and can be shorter than the array.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val result = mutableListOf<T>()
    for (index in 0 until length()) {
        optJSONObject(index)?.let { result.add(transform(it)) }
    }
    return result
}

/**
 * A missing key, JSON null, or a blank or whitespace-only string all give null, so callers never
 * see empty strings from this function.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * When present, the value goes through optInt, so a number stored as a string is converted and a
 * non-numeric value yields 0.
 */
internal fun JSONObject.optNullableInt(key: String): Int? =
    if (isNull(key) || !has(key)) null else optInt(key)

internal fun String.toMediaUrl(
    mediaBaseUrl: String,
    kind: String,
    id: String,
    size: Int,
): String {
    // Hashes prefixed with "a_" refer to animated media.
    val animated = startsWith("a_")
    val key = removePrefix("a_")
    val extension = if (animated) "gif" else "webp"
    return "${mediaBaseUrl.trimEnd('/')}/$kind/$id/$key.$extension?size=$size"
}

/**
 * Returns zero-padded hour and minute in the device's zone. For example, 09:05 at offset +00:00
 * shown in a +03:00 zone gives "12:05". Input that fails to parse, such as one without an offset,
 * is returned unchanged.
 */
internal fun formatIsoTimestamp(value: String): String =
    runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .let { "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }
    }.getOrDefault(value)

/**
 * Milliseconds added to the shifted id value to give an absolute millisecond time.
 */
private const val FLICK_ME_EPOCH_MS = 1_420_070_400_000L
/**
 * The low 22 bits of an id are discarded before the epoch is added.
 */
private const val FLICK_ME_TIMESTAMP_SHIFT = 22

// Snowflake ids keep their creation time, relative to the epoch above, in the bits above the shift.
internal fun extractNorvaTorSnowflakeTimestamp(snowflake: String): Long? {
    // Only strings of 17 to 19 ASCII digits are accepted, so signs, spaces or shorter ids return
    // null.
    if (!Regex("""^\d{17,19}$""").matches(snowflake)) return null
    return runCatching {
        // Example: an id whose value is 1000 shifted left by 22 yields 1000 plus the epoch
        // constant. A parse failure returns null.
        BigInteger(snowflake)
            .shiftRight(FLICK_ME_TIMESTAMP_SHIFT)
            .toLong() + FLICK_ME_EPOCH_MS
    }.getOrNull()
}
