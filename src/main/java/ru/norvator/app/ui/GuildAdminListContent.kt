/*
 * Builds the lazy-list rows for whichever guild admin section the shared section state selects,
 * drawing on one guild snapshot. The class acts as a function of LazyListScope, so it can be
 * passed wherever a list-builder lambda is expected. Each time it runs, it reads the current
 * section, query and bans states. Most constructor values go unchanged to the per-row item
 * classes, which share the busy, error, edit and confirm states. Only the overview section gets
 * the full set of dependencies.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.currentComposer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.adminName

internal class GuildAdminListContent(
    private val data: NorvaTorGuildAdminSnapshot,
    private val section: androidx.compose.runtime.MutableIntState,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val api: NorvaTorApi,
    private val guildId: String,
    private val scope: CoroutineScope,
    private val target: Long,
    private val targetGeneration: AtomicLong,
    private val token: String,
    private val session: NorvaTorSessionStore,
    private val currentUserId: String,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val onLeft: () -> Unit,
    private val onChanged: () -> Unit,
    private val confirm: androidx.compose.runtime.MutableState<GuildConfirmation?>,
    private val edit: androidx.compose.runtime.MutableState<GuildEdit?>,
    private val snapshot: androidx.compose.runtime.MutableState<NorvaTorGuildAdminSnapshot?>,
    private val bans: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val mediaBootstrap: androidx.compose.runtime.MutableState<NorvaTorBootstrap?>,
    private val query: androidx.compose.runtime.MutableState<String>,
) : (LazyListScope) -> Unit {
    // Sections: 0 overview, 1 channels, 2 roles, 3 members, 4 bans; any other value shows nothing.
    override fun invoke(listScope: LazyListScope): Unit = with(listScope) {
                when (section.intValue) {
                    0 -> {
                        item {
                            // The overview is a single item: with(...) makes the new
                            // GuildAdminItemContent the receiver, so invoke() runs on it.
                            with(GuildAdminItemContent(
                                data,
                                busy,
                                api,
                                guildId,
                                scope,
                                target,
                                targetGeneration,
                                token,
                                session,
                                currentUserId,
                                error,
                                onLeft,
                                onChanged,
                                confirm,
                                edit,
                                snapshot,
                                bans,
                                mediaBootstrap,
                            )) { invoke() }
                        }
                    }

                    1 -> {
                        // The new-channel button appears only when data.can(4) is true, but the
                        // channel rows below are listed either way.
                        if (data.can(4)) {
                            item { NewChannelButtonItem(busy, error, edit)(this) }
                        }
                        // Rows are built by index, and each row gets a stable key from channelKey.
                        // The row class is invoked directly with the current composer and a flags
                        // argument of 0.
                        items(
                            data.channels.size,
                            key = { channelKey(data.channels[it]) },
                        ) { index ->
                            NorvaTorGuildAdminChannelItem(data.channels, data, busy, error, edit, api, confirm).invoke(this, index, currentComposer, 0)
                        }
                    }

                    2 -> {
                        if (data.can(28)) {
                            item { GuildAdminItem(error, edit, busy)(this) }
                        }
                        items(
                            data.roles,
                            key = { roleKey(it) },
                        ) { role ->
                            GuildItem(
                                role.optString("name"),
                                if (role.getString("id") == guildId) {
                                    l10n("Каждый участник сервера")
                                } else {
                                    // optInt yields 0 when "position" is missing.
                                    l10nf("Место в списке: %1\$s", role.optInt("position"))
                                },
                            ) { GuildRoleRow(data, role, guildId, busy, error, edit, api, confirm)(this) }
                        }
                    }

                    3 -> {
                        item { NorvaTorGuildAdminSearchItem(query).invoke(this, currentComposer, 0) }
                        // Members are filtered by a case-insensitive substring match on the
                        // adminName of each "user" object. For example, query "an" keeps "Ivan"
                        // and "ANNA". getJSONObject throws if a member has no "user".
                        val members = data.members.filter {
                                it.getJSONObject("user")
                                    .adminName()
                                    .contains(query.value, ignoreCase = true)
                            }
                        // Indexes and keys here refer to the filtered list, not to data.members.
                        items(
                            members.size,
                            key = { memberKey(members[it]) },
                        ) { index ->
                            NorvaTorGuildAdminMemberItem(members, data, busy, error, edit).invoke(this, index, currentComposer, 0)
                        }
                    }

                    4 -> {
                        // A message replaces the empty placeholder when data.can(2) is false.
                        // Otherwise the placeholder shows only when the ban list is empty.
                        if (!data.can(2)) {
                            item { NoViewBansMessage() }
                        } else if (bans.value.isEmpty()) {
                            item { NoBannedMembersMessage() }
                        }
                        // bans.value is read again for the count, for each key and for each row.
                        items(
                            bans.value.size,
                            key = { banKey(bans.value[it]) },
                        ) { index ->
                            NorvaTorGuildAdminBanItem(bans.value, busy, api, guildId, confirm).invoke(this, index, currentComposer, 0)
                        }
                    }
                }
            }
}
