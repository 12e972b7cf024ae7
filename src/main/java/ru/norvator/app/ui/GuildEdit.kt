/*
 * Closed set of edit targets: Role and Channel hold a JSONObject, while Member and Permissions
 * hold a string id.
 */
package ru.norvator.app.ui

import org.json.JSONObject

internal sealed interface GuildEdit {
    data class Role(val json: JSONObject) : GuildEdit
    data class Member(val id: String) : GuildEdit
    data class Channel(val json: JSONObject) : GuildEdit
    data class Permissions(val id: String) : GuildEdit
}
