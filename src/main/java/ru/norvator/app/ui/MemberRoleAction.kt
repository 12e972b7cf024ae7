/*
 * Changes one role on the member being edited. When invoked with the new on/off value, it wraps
 * that change in a MemberRoleSetter and hands it, together with all the shared dialog state, to
 * act.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import java.util.concurrent.atomic.AtomicLong

/**
 * Each state holder and callback here is only passed on to act, and this class reads none of them
 * itself.
 */
internal class MemberRoleAction(
  private val api: NorvaTorApi,
  private val guildId: String,
  private val editor: GuildEdit,
  private val role: JSONObject,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val target: Long,
  private val targetGeneration: AtomicLong,
  private val token: String,
  private val session: NorvaTorSessionStore,
  private val currentUserId: String?,
  private val error: MutableState<String?>,
  private val onLeft: () -> Unit,
  private val onChanged: () -> Unit,
  private val confirm: MutableState<GuildConfirmation?>,
  private val edit: MutableState<GuildEdit?>,
  private val snapshot: MutableState<NorvaTorGuildAdminSnapshot?>,
  private val bans: MutableState<List<JSONObject>>,
  private val mediaBootstrap: MutableState<NorvaTorBootstrap?>,
) : (Boolean) -> Unit {
  /**
   * Takes the role state to apply and returns whatever act returns.
   */
  override fun invoke(enabled: Boolean) {
    // The setter captures this call's enabled value, so each call sends its own setting.
    val setter = MemberRoleSetter(api, guildId, editor, role, enabled)
    // Busy state, token, generation and error handling are all left to norvaTorGuildAdminDialogAct.
    // This class only supplies the change and passes readyBeforeChange = false.
    return act(
      scope = scope,
      busy = busy,
      target = target,
      targetGeneration = targetGeneration,
      token = token,
      session = session,
      currentUserId = currentUserId,
      errorMessage = error,
      onLeft = onLeft,
      onChanged = onChanged,
      confirmation = confirm,
      edit = edit,
      api = api,
      guildId = guildId,
      snapshot = snapshot,
      bans = bans,
      bootstrap = mediaBootstrap,
      closeEdit = false,
      action = setter,
    )
  }
}
