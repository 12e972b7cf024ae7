/*
 * Renders a member's kick button as a lazy-list item. Pressing it hands the member, API and editor
 * to KickConfirmAction, which asks for confirmation through the shared confirm state instead of
 * kicking at once.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi

internal class MemberActionsItem(
  private val busy: MutableState<Boolean>,
  private val member: JSONObject,
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
  private val confirm: MutableState<GuildConfirmation?>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable override fun invoke(scope: LazyItemScope) {
    // Because busy.value is read during composition, the button recomposes and turns disabled
    // while a guild request is in progress.
    val actionEnabled = !busy.value
    // This is rebuilt on each recomposition and only holds references, so nothing happens until
    // the button is clicked.
    val kickAction = KickConfirmAction(
      member = member,
      api = api,
      guildId = guildId,
      editor = editor,
      confirm = confirm,
    )
    OutlinedButton(kickAction, enabled = actionEnabled) { Text(l10n("Исключить")) }
  }
}
