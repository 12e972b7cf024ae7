/*
 * Shared helpers for the API client. They URL-encode path segments and query parts, match
 * voice-message and audio file names, and pick an audio content type from a file extension. They
 * also build GIF and guild sticker models from JSON. Channel and relationship type codes, timeouts
 * and the API version are kept here as private constants.
 */
package ru.norvator.app.core

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

internal val bootstrapUrl = "https://app.example/bootstrap"
private const val apiVersion = 1
private const val platformHeaderValue = "mobile"

private const val channelTypeGuildText = 0
private const val channelTypeDm = 1
private const val channelTypeGuildVoice = 2
private const val channelTypeGroupDm = 3
private const val channelTypeGuildCategory = 4
private const val channelTypeGuildLink = 998
private const val channelTypePersonalNotes = 999

private const val relationshipTypeFriend = 1
private const val relationshipTypeBlocked = 2
private const val relationshipTypeIncomingRequest = 3
private const val relationshipTypeOutgoingRequest = 4

private const val connectTimeoutMs = 15_000
private const val readTimeoutMs = 30_000

internal val voiceMessageFilenamePattern =
  Regex("^voice-message-\\d+\\.(?:webm|ogg|m4a|mp4)$", RegexOption.IGNORE_CASE)

internal val audioAttachmentPattern =
  Regex("\\.(?:aac|flac|m4a|mp3|ogg|opus|wav|weba|webm)$", RegexOption.IGNORE_CASE)

/**
 * URLEncoder uses form encoding, which turns a space into '+', and a path would keep that '+'
 * literally. The replace gives %20 instead, so "my file" becomes "my%20file".
 */
internal fun encodePathSegment(value: String): String =
  URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Keeps form encoding, where a space becomes '+', because query strings decode it that way.
 */
internal fun encodeQueryComponent(value: String): String =
  URLEncoder.encode(value, Charsets.UTF_8.name())

/**
 * Reads the text after the last dot and lowercases it, so "Clip.OGG" maps to audio/ogg. A name
 * with no dot gives an empty extension and falls through to octet-stream.
 */
internal fun resolveVoiceMessageContentType(fileName: String): String =
  when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
    "m4a", "mp4" -> "audio/mp4"
    "ogg", "opus" -> "audio/ogg"
    "aac" -> "audio/aac"
    "weba", "webm" -> "audio/webm"
    else -> "application/octet-stream"
  }

/**
 * Missing fields become empty strings or zero dimensions, and a blank title falls back to "GIF".
 */
internal fun parseTenorGif(json: JSONObject): NorvaTorTenorGif =
  NorvaTorTenorGif(
    id = json.optString("id"),
    title = json.optString("title").ifBlank { "GIF" },
    url = json.optString("url"),
    src = json.optString("src"),
    proxySrc = json.optString("proxy_src"),
    width = json.optInt("width", 0),
    height = json.optInt("height", 0),
  )

internal fun parseGuildSticker(
  json: JSONObject,
  bootstrap: NorvaTorBootstrap,
  guildId: String,
): NorvaTorGuildSticker {
  // A missing format_type defaults to 1, so the sticker is served as WebP.
  val formatType = json.optInt("format_type", 1)
  // Format type 4 is served as GIF, every other format as WebP.
  val fileExtension = if (formatType == 4) "gif" else "webp"
  val id = json.getString("id")
  return NorvaTorGuildSticker(
    id = id,
    guildId = guildId,
    name = json.optString("name").ifBlank { "Sticker" },
    description = json.optString("description"),
    tags = json.optJSONArray("tags")?.let { array ->
      buildList(array.length()) {
        // Blank entries are dropped, so the tag list can be shorter than the JSON array.
        for (index in 0 until array.length()) {
          array.optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
      }
    }.orEmpty(),
    formatType = formatType,
    url = "${bootstrap.mediaBaseUrl.trimEnd('/')}/stickers/$id.$fileExtension?size=320",
  )
}
