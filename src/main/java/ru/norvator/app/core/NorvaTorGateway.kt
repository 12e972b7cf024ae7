package ru.norvator.app.core

import org.json.JSONObject

/**
 * Ids are sent as JSON numbers. A missing or non-numeric id becomes an explicit JSON null rather
 * than being left out.
 */
internal fun voiceStateGatewayPayload(request: NorvaTorVoiceStateUpdateRequest): JSONObject =
    JSONObject()
        .put("guild_id", request.guildId?.toLongOrNull() ?: JSONObject.NULL)
        .put("channel_id", request.channelId?.toLongOrNull() ?: JSONObject.NULL)
        .put("self_mute", request.selfMute)
        .put("self_deaf", request.selfDeaf)
        .put("self_video", request.selfVideo)
        .put("self_stream", request.selfStream)
        .put("viewer_stream_key", request.viewerStreamKey ?: JSONObject.NULL)
        .put("connection_id", request.connectionId)
        .put("is_mobile", true)
