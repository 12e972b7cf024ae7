/*
 * Kicks the member held by the editor when run with a token, as the action of KickConfirmAction's
 * confirmation, and a non-Member editor makes the cast throw.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.kickGuildMember

internal class MemberKicker(
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
) : suspend (String) -> Unit {
  override suspend fun invoke(token: String) {
    val id = (editor as GuildEdit.Member).id
    api.kickGuildMember(token, guildId, id)
  }
}
