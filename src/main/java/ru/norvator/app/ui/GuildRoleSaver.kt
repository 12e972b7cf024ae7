/*
 * Saves one guild role through the API when run with a session token, and expects the editor to
 * hold a role.
 */
package ru.norvator.app.ui

import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.saveGuildRole

internal class GuildRoleSaver(
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
  private val body: JSONObject,
) : suspend (String) -> Unit {
  override suspend fun invoke(token: String) {
    // A missing or blank id becomes null before saveGuildRole is called, and an editor that is not
    // a Role makes the cast throw.
    val roleId = (editor as GuildEdit.Role).json.optString("id").takeIf { it.isNotBlank() }
    api.saveGuildRole(token, guildId, roleId, body)
  }
}
