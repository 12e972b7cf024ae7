/*
 * Draws one role row in a member's admin list: a checkbox that shows whether the member holds the
 * role at the given index, then the role's name. Each instance holds the role list, the member
 * JSON, the admin snapshot and all shared Compose state, and is invoked once per index as a
 * composable. A checkbox toggle goes to MemberRoleAction, which gets the same busy, error,
 * confirmation, edit, snapshot, bans and media bootstrap states, so the row itself changes no
 * state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.adminIds
import java.util.concurrent.atomic.AtomicLong

internal class GuildAdminMemberRow(
    private val items: List<JSONObject>,
    private val member: JSONObject,
    private val adminSnapshot: NorvaTorGuildAdminSnapshot,
    private val busy: MutableState<Boolean>,
    private val api: NorvaTorApi,
    private val guildId: String,
    private val editor: GuildEdit,
    private val scope: CoroutineScope,
    private val target: Long,
    private val targetGeneration: AtomicLong,
    private val token: String,
    private val session: NorvaTorSessionStore,
    private val currentUserId: String?,
    private val errorState: MutableState<String?>,
    private val onLeft: () -> Unit,
    private val onChanged: () -> Unit,
    private val confirm: MutableState<GuildConfirmation?>,
    private val editState: MutableState<GuildEdit?>,
    private val snapshotState: MutableState<NorvaTorGuildAdminSnapshot?>,
    private val bansState: MutableState<List<JSONObject>>,
    private val mediaBootstrapState: MutableState<NorvaTorBootstrap?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items. Each item is a role object whose id is read with getString,
        // so a role without an id throws JSONException.
        val item = items[index]
        // A member without a roles array holds no roles
        val checked = (member.optJSONArray("roles")?.adminIds() ?: emptySet()).contains(item.getString("id"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is enabled only when nothing is busy, the snapshot allows editing this
            // role, and the viewer is owner or canModerate accepts the member with 28. For
            // example, not busy, editable, not owner and canModerate false gives a disabled box.
            Checkbox(
                checked = checked,
                onCheckedChange = MemberRoleAction(
                    api,
                    guildId,
                    editor,
                    item,
                    scope,
                    busy,
                    target,
                    targetGeneration,
                    token,
                    session,
                    currentUserId,
                    errorState,
                    onLeft,
                    onChanged,
                    confirm,
                    editState,
                    snapshotState,
                    bansState,
                    mediaBootstrapState
                ),
                enabled = !busy.value && adminSnapshot.canEditRole(item) && (adminSnapshot.owner || adminSnapshot.canModerate(
                    member,
                    28
                ))
            )
            Text(
                text = item.optString("name"),
                )
        }
    }
}
