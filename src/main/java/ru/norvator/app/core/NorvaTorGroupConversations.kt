/*
 * Group conversation calls on NorvaTorApi, each authenticated with the given token. Calls that get
 * a channel back parse it with the bootstrap. Membership changes send no body and then fetch the
 * channel again to return its new state. Leaving returns nothing.
 */
package ru.norvator.app.core

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NorvaTorApi.createGroupConversation(
    token: String,
    recipientIds: List<String>,
    forceNewGroup: Boolean,
): NorvaTorChannel {
    // A group takes one to nine recipients; duplicates fail, so listOf("5", "5") throws
    // IllegalArgumentException before any request.
    require(recipientIds.size in 1..9)
    require(recipientIds.distinct().size == recipientIds.size)
    val root = requestObject(
        path = "/users/@me/channels",
        method = "POST",
        token = token,
        // Without force_new_group the server opens the group of exactly these members if there is one.
        body = JSONObject().put("recipients", JSONArray(recipientIds)).put("force_new_group", forceNewGroup),
    )
    return parseChannel(root, bootstrap())
}

internal suspend fun NorvaTorApi.renameGroupConversation(
    token: String,
    channelId: String,
    name: String,
): NorvaTorChannel {
    // The name is trimmed first, so "  Team  " is sent as "Team" and a blank name fails the length
    // check.
    val trimmed = name.trim()
    require(trimmed.length in 1..100)
    val root = requestObject(
        path = "/channels/$channelId",
        method = "PATCH",
        token = token,
        body = JSONObject().put("name", trimmed),
    )
    return parseChannel(root, bootstrap())
}

internal suspend fun NorvaTorApi.addGroupParticipant(
    token: String,
    channelId: String,
    userId: String,
): NorvaTorChannel {
    requestWithoutBody(
        path = "/channels/$channelId/recipients/$userId",
        method = "PUT",
        token = token,
    )
    // Fetched after the PUT, so the result reflects the added member.
    return fetchChannel(token, channelId)
}

internal suspend fun NorvaTorApi.removeGroupParticipant(
    token: String,
    channelId: String,
    userId: String,
): NorvaTorChannel {
    requestWithoutBody(
        path = "/channels/$channelId/recipients/$userId",
        method = "DELETE",
        token = token,
    )
    return fetchChannel(token, channelId)
}

internal suspend fun NorvaTorApi.leaveGroupConversation(
    token: String,
    channelId: String,
) {
    // DELETE on the channel path itself; no channel comes back to the caller.
    requestWithoutBody(
        path = "/channels/$channelId",
        method = "DELETE",
        token = token,
    )
}
