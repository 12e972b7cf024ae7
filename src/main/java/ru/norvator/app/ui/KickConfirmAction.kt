/*
 * Builds the kick confirmation for one member. A click only fills the shared confirm state, and
 * the MemberKicker stored as its action makes the API call later with a token.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.adminName

internal class KickConfirmAction(
  private val member: JSONObject,
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
  private val confirm: MutableState<GuildConfirmation?>,
) : () -> Unit {
  override fun invoke() {
    // Replacing confirm.value drops any pending confirmation, and getJSONObject throws if the
    // member has no "user" object.
    confirm.value = GuildConfirmation(
      title = l10n("Исключить участника?"),
      explanation = l10nf("%1\$s сможет вернуться по приглашению.", member.getJSONObject("user").adminName()),
      action = MemberKicker(api, guildId, editor),
    )
  }
}
