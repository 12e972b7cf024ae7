/*
 * Same extraction as userIdFromEntry, with the parameter named it.
 */
package ru.norvator.app.ui

import org.json.JSONObject

val UserIdFromEntryAlt = { it: JSONObject -> it.getJSONObject("user").getString("id") }
