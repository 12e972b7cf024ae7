/*
 * Holds a custom status and turns it into a JSON object for sending or storing.
 */
package ru.norvator.app.core

import org.json.JSONException
import org.json.JSONObject

data class NorvaTorCustomStatus(
    val text: String? = null,
    val emojiName: String? = null,
    val emojiId: String? = null,
    val expiresAt: String? = null,
    val emojiAnimated: Boolean = false
) {
    /**
     * Keys are snake_case, and a null property becomes an explicit JSON null rather than a missing
     * key; emojiAnimated is not written.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("text", text ?: JSONObject.NULL)
        .put("emoji_name", emojiName ?: JSONObject.NULL)
        .put("emoji_id", emojiId ?: JSONObject.NULL)
        .put("expires_at", expiresAt ?: JSONObject.NULL)
}
