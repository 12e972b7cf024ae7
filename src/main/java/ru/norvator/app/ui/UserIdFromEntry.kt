/*
 * Reads the id nested in an entry's user object; missing keys throw.
 */
package ru.norvator.app.ui

import org.json.JSONObject

val userIdFromEntry = { entry: JSONObject -> entry.getJSONObject("user").getString("id") }
