/*
 * Maps a JSON object to its id string; getString throws JSONException if id is absent.
 */
package ru.norvator.app.ui

import org.json.JSONObject

internal object UserIdExtractor : (JSONObject) -> String {
    override fun invoke(
        it: JSONObject,
    ): String {
        return it.getString("id")
    }
}
