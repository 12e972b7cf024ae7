/*
 * Parses a push notification's string data into a typed event and converts it back to a map. parse
 * rejects the whole event if any required field is missing or malformed. Required fields are a
 * known type, numeric channel, message and recipient ids, an event_id matching the type and
 * message id, a version, and a positive expires_at. guild_id and actor_user_id are optional.
 * data() writes back under the same keys that parse reads.
 */
package ru.norvator.app.push

/**
 * Push-событие NorvaTor, разобранное из data-полей уведомления.
 */
data class NorvaTorPushEvent(
    val type: String,
    val eventId: String,
    val recipientId: String,
    val channelId: String,
    val messageId: String,
    val guildId: String?,
    val actorId: String?,
    val version: Long,
    val expiresAt: Long,
    val environment: String,
    val appId: String
) {
    /**
     * A null guildId or actorId is left out of the map, so parse treats it as absent.
     */
    fun data(): Map<String, String> = buildMap {
        put("type", type)
        put("event_id", eventId)
        put("recipient_user_id", recipientId)
        put("channel_id", channelId)
        put("message_id", messageId)
        guildId?.let { put("guild_id", it) }
        actorId?.let { put("actor_user_id", it) }
        put("version", version.toString())
        put("expires_at", expiresAt.toString())
        put("environment", environment)
        put("app_id", appId)
    }

    companion object {
        /**
         * Digits only, 1 to 22 characters; matches() requires the whole string, so "12a" and ""
         * fail.
         */
        private val NUMERIC_ID = Regex("[0-9]{1,22}")

        fun parse(data: Map<String, String>): NorvaTorPushEvent? {
            val type = data["type"]?.takeIf { it in setOf("message", "call_invite", "call_cancel") }
                ?: return null
            val channelId = data["channel_id"]?.takeIf { NUMERIC_ID.matches(it) } ?: return null
            val messageId = data["message_id"]?.takeIf { NUMERIC_ID.matches(it) } ?: return null
            val recipientId = data["recipient_user_id"]?.takeIf { NUMERIC_ID.matches(it) } ?: return null
            // Both call types share one prefix, so message 42 gives "message:42" for type message
            // and "call:42" for call_invite or call_cancel.
            val eventType = if (type == "message") "message" else "call"
            val expectedEventId = "$eventType:$messageId"

            if (data["event_id"] != expectedEventId) {
                return null
            }
            // Messages accept version 0, while call events need at least 1; for example, "0"
            // rejects call_cancel.
            val version = data["version"]?.toLongOrNull()
                ?.takeIf { if (type == "message") it >= 0L else it > 0L } ?: return null
            // Only positivity is checked here; comparison with the current time happens elsewhere.
            val expiresAt = data["expires_at"]?.toLongOrNull()?.takeIf { it > 0L } ?: return null

            // Пустые и служебные значения означают отсутствие гильдии; иной нечисловой id отклоняет событие
            val guildId = data["guild_id"]?.takeUnless { it.isEmpty() || it == "null" || it == "0" || it == "@me" }
            if (guildId != null && !NUMERIC_ID.matches(guildId)) {
                return null
            }
            // A malformed actor id is dropped rather than failing the event, unless the type is
            // call_invite.
            val actorId = data["actor_user_id"]?.takeIf { NUMERIC_ID.matches(it) }
            if (type == "call_invite" && actorId == null) {
                return null
            }

            return NorvaTorPushEvent(
                type = type,
                eventId = expectedEventId,
                recipientId = recipientId,
                channelId = channelId,
                messageId = messageId,
                guildId = guildId,
                actorId = actorId,
                version = version,
                expiresAt = expiresAt,
                environment = data["environment"].orEmpty(),
                appId = data["app_id"].orEmpty()
            )
        }
    }
}
