/*
 * Maps a JSON object to its "id" string; getString throws when the key is missing.
 */
package ru.norvator.app.ui

import org.json.JSONObject

internal object GuildIdExtractor : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String {
        return it.getString("id")
    }
}
