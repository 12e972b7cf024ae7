package ru.norvator.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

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
    require(acknowledged in 0..edits.size)
    return edits.drop(acknowledged)
}

// Pending edits are stored as a header line holding the owner, followed by one
// tab-separated line per edit. Fields are Base64url-encoded UTF-8, so they
// cannot collide with the framing delimiters.
internal fun encodeFavoritePending(owner: String, edits: List<FavoriteMutation>): String = buildString {
    fun field(value: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(value.encodeToByteArray())
    append(field(owner)).append('\n')
    edits.forEach { edit ->
        append(if (edit.add) '1' else '0').append('\t')
            .append(field(edit.channelId)).append('\t')
            .append(field(edit.guildId)).append('\t')
            .append(edit.parentId?.let { "" + field(it) } ?: "")
            .append('\n')
    }
}

internal fun decodeFavoritePending(owner: String, raw: String): List<FavoriteMutation>? = runCatching {
    fun field(value: String) = Base64.getUrlDecoder().decode(value).decodeToString()
    val lines = raw.trimEnd().split('\n')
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
                    check(it.startsWith("")) { "invalid parent" }
                    field(it.drop(1))
                },
                add = parts[0] == "1",
            )
        }.also { require(it.size <= 2048) }
    }
}.getOrNull()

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
        if (mutation.add && existing < 0) {
            val position = (channels.maxOfOrNull { it.optInt("position", 0) } ?: -1) + 1
            channels += JSONObject()
                .put("channel_id", mutation.channelId)
                .put("guild_id", mutation.guildId)
                .put("parent_id", mutation.parentId ?: JSONObject.NULL)
                .put("position", position)
                .put("nickname", JSONObject.NULL)
        } else if (!mutation.add && existing >= 0) {
            channels.removeAt(existing)
        }
    }
    result.put("channels", JSONArray().also { array -> channels.forEach(array::put) })
    return result
}

internal fun parseEnvelope(json: JSONObject): Pair<Long, JSONObject>? {
    val current = json.optJSONObject("current") ?: json
    val favorites = current.optJSONObject("favorites") ?: return null
    return current.optLong("revision", 0L) to favorites.copy()
}

internal fun emptyFavorites(): JSONObject = JSONObject()
    .put("channels", JSONArray())
    .put("categories", JSONArray())
    .put("collapsed_categories", JSONArray())
    .put("hide_muted_channels", false)
    .put("is_muted", false)

private fun JSONObject.copy(): JSONObject = JSONObject(toString())
