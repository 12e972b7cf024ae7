/*
 * Sends one member-role change through the API when run with a token, using the Member editor's
 * id, the role's id and the stored enabled flag.
 */
package ru.norvator.app.ui

import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.setMemberRole

internal class MemberRoleSetter(
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
  private val role: JSONObject,
  private val enabled: Boolean,
) : suspend (String) -> Unit {
  override suspend fun invoke(token: String) {
    val id = (editor as GuildEdit.Member).id
    // If the role has no "id" key, getString throws JSONException before any request is sent.
    val roleId = role.getString("id")
    api.setMemberRole(token, guildId, id, roleId, enabled)
  }
}
