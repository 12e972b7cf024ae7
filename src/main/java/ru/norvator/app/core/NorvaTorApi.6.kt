package ru.norvator.app.core

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NorvaTorApi {
  suspend fun registerGifShare(token: String, id: String, query: String) {
    // The share is posted to a full URL built from the bootstrap base, not to a relative path.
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
    // A random UUID without dashes is already 32 hex characters, so take(32) does not shorten the
    // nonce.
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
              // The waveform key is left out entirely when the waveform is null or blank.
              draft.waveform?.takeIf { raw -> raw.isNotBlank() }?.let { raw ->
                put("waveform", raw)
              }
            }
        )
      )
    // The single upload is the part "files[0]", matching the attachment id "0" in the payload.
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
    val attachmentMetadata = JSONArray()
    // The metadata id for each attachment equals its list index, which also names its multipart
    // part "files[index]". Metadata and uploads must stay in the same order.
    val files = attachments.mapIndexed { index, attachment ->
      attachmentMetadata.put(
        JSONObject().put("id", index.toString()).put("filename", attachment.name),
      )
      MultipartUpload("files[$index]", attachment.file, attachment.name, attachment.mimeType)
    }
    val payload = JSONObject()
      .put("content", content)
      .put("nonce", UUID.randomUUID().toString().replace("-", ""))
      .put("attachments", attachmentMetadata)
    // The reply reference always points at the same channel the message is posted to.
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
    // A null name is sent as JSON null, and a non-null name is trimmed. A blank bio is also sent
    // as JSON null.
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

  suspend fun logout(token: String) {
    requestWithoutBody("/auth/logout", "POST", token)
  }

  suspend fun uploadAndroidCrashReport(report: JSONObject) {
    // This request is sent without a token.
    requestObject(path = "/mobile/android/crash-reports", method = "POST", body = report)
  }

  /**
   * A null dataUri is sent as JSON null for "wallpaper".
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
}
