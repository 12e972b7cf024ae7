/*
 * Wraps the account's settings, relationship, reaction and pin endpoints as suspend extensions on
 * NorvaTorApi. Fetching and updating presence both pass the returned object through
 * parsePresenceSettings, so callers get the server's settings rather than their own input. The
 * other calls send a path and method and ignore any reply.
 */
package ru.norvator.app.core

import android.net.Uri
import org.json.JSONObject

/**
 * A missing status becomes "online", an absent custom_status object leaves customStatus null, and
 * a missing emoji_animated reads as false.
 */
fun parsePresenceSettings(json: JSONObject): NorvaTorPresenceSettings {
    val customStatusJson = json.optJSONObject("custom_status")
    return NorvaTorPresenceSettings(
        status = json.optString("status", "online"),
        customStatus = customStatusJson?.let {
            NorvaTorCustomStatus(
                text = it.optNullableString("text"),
                emojiName = it.optNullableString("emoji_name"),
                emojiId = it.optNullableString("emoji_id"),
                expiresAt = it.optNullableString("expires_at"),
                emojiAnimated = it.optBoolean("emoji_animated"),
            )
        },
        resetsAt = json.optNullableString("status_resets_at"),
        resetsTo = json.optNullableString("status_resets_to"),
    )
}

suspend fun NorvaTorApi.fetchPresenceSettings(token: String): NorvaTorPresenceSettings =
    parsePresenceSettings(requestObject("/users/@me/settings", method = "GET", token = token))

/**
 * The PATCH body comes from settings.json(), and the result is the server's reply, not the value
 * passed in.
 */
suspend fun NorvaTorApi.updatePresenceSettings(
    token: String,
    settings: NorvaTorPresenceSettings,
): NorvaTorPresenceSettings =
    parsePresenceSettings(requestObject("/users/@me/settings", method = "PATCH", token = token, body = settings.json()))

suspend fun NorvaTorApi.removeRelationship(token: String, userId: String) {
    requestWithoutBody("/users/@me/relationships/$userId", method = "DELETE", token = token)
}

suspend fun NorvaTorApi.blockUser(token: String, userId: String) {
    requestObject(
        "/users/@me/relationships/$userId",
        method = "PUT",
        token = token,
        // Relationship type 2 marks the user as blocked.
        body = JSONObject().put("type", 2),
    )
}

suspend fun NorvaTorApi.removeOwnReaction(
    token: String,
    channelId: String,
    messageId: String,
    emoji: String,
) {
    // Uri.encode keeps an emoji with ':' or non-ASCII characters within one path segment before
    // the "@me" suffix.
    requestWithoutBody(
        "/channels/$channelId/messages/$messageId/reactions/${Uri.encode(emoji)}/@me",
        method = "DELETE",
        token = token,
    )
}

suspend fun NorvaTorApi.unpinMessage(token: String, channelId: String, messageId: String) {
    requestWithoutBody("/channels/$channelId/pins/$messageId", method = "DELETE", token = token)
}
