/*
 * Holds a presence status and optional custom status, and writes them as two JSON shapes: a
 * settings form with reset fields and a gateway form.
 */
package ru.norvator.app.core

import org.json.JSONObject

data class NorvaTorPresenceSettings(
    val status: String = "online",
    val customStatus: NorvaTorCustomStatus? = null,
    val resetsAt: String? = null,
    val resetsTo: String? = null
) {
    fun json(): JSONObject = JSONObject()
        .put("status", status)
        .put("status_resets_at", resetsAt ?: JSONObject.NULL)
        .put("status_resets_to", resetsTo ?: JSONObject.NULL)
        .put("custom_status", customStatus?.json() ?: JSONObject.NULL)

    fun gatewayJson(): JSONObject = JSONObject()
        .put("status", status)
        .put("since", JSONObject.NULL)
        .put("afk", false)
        .put("mobile", true)
        .put(
            "custom_status",
            customStatus?.let { status -> status.json()?.put("emoji_animated", status.emojiAnimated) }
                ?: JSONObject.NULL
        )
}
