package ru.norvator.app.core

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NorvaTorApi {

    suspend fun sendMessage(
        token: String,
        channelId: String,
        content: String,
        replyTo: NorvaTorMessageReference? = null,
        currentUserId: String,
    ): NorvaTorMessage {
        // bootstrap() runs before the POST, so if it throws, nothing is sent. Its result is only
        // used to parse the reply.
        val bootstrap = bootstrap()
        // Each call builds a new nonce. A random UUID without its four dashes is 32 hex
        // characters, so take(32) keeps all of it.
        val payload = JSONObject()
            .put("content", content)
            .put("nonce", UUID.randomUUID().toString().replace("-", "").take(32))
        // With no replyTo, no message_reference is sent. The reference always uses this channelId,
        // with only the message id taken from replyTo.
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
        // Sticker sends carry empty content, and the sticker id goes in a one-element array.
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
        // Width and height of zero or below are sent as 1, so 0x480 becomes 1x480.
        val media = JSONObject()
            .put("url", mediaUrl)
            .put("metadata", JSONObject().put("content_type", if (video) "video/mp4" else "image/gif").put("width", width.coerceAtLeast(1)).put("height", height.coerceAtLeast(1)))
        // The embed type and media key follow the video flag: "gifv" with "video", otherwise
        // "image" with "image". The embed url is sourceUrl, not mediaUrl.
        val embed = JSONObject()
            .put("type", if (video) "gifv" else "image")
            .put("url", sourceUrl)
            .put(if (video) "video" else "image", media)
        // Videos reuse a copy of the media object as their thumbnail
        if (video) embed.put("thumbnail", JSONObject(media.toString()))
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
        // Only content is sent in the edit.
        val payload = JSONObject().put("content", content)
        val raw = requestObject("/channels/$channelId/messages/$messageId", method = "PATCH", token = token, body = payload)
        return parseMessage(raw, bootstrap, currentUserId)
    }

    suspend fun deleteMessage(token: String, channelId: String, messageId: String) {
        requestWithoutBody("/channels/$channelId/messages/$messageId", method = "DELETE", token = token)
    }

    suspend fun addReaction(token: String, channelId: String, messageId: String, emoji: String) {
        requestWithoutBody("/channels/$channelId/messages/$messageId/reactions/${encodePathSegment(emoji)}/@me", method = "PUT", token = token)
    }

    suspend fun sendFriendRequest(token: String, userId: String) {
        requestWithoutBody("/users/@me/relationships/$userId", method = "POST", token = token)
    }

    suspend fun sendFriendRequestByTag(token: String, username: String, discriminator: String) {
        // Whitespace is trimmed from both ends of the username and the discriminator. The returned
        // object is not used.
        requestObject(
            path = "/users/@me/relationships",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("username", username.trim())
                .put("discriminator", discriminator.trim()),
        )
    }

    suspend fun acceptFriendRequest(token: String, userId: String) {
        requestWithoutBody("/users/@me/relationships/$userId", method = "PUT", token = token)
    }

    suspend fun createPrivateChannel(token: String, recipientId: String): NorvaTorChannel {
        val bootstrap = bootstrap()
        val payload = JSONObject().put("recipient_id", recipientId)
        val raw = requestObject("/users/@me/channels", method = "POST", token = token, body = payload)
        return parseChannel(raw, bootstrap)
    }
}
