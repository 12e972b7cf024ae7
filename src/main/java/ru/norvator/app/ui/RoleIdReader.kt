/*
 * Returns the required "id" string from a role's JSON and throws JSONException if it is missing.
 */
package ru.norvator.app.ui

import org.json.JSONObject

private object RoleIdReader : (JSONObject) -> String {
  override fun invoke(json: JSONObject): String = json.getString("id")
}
