/*
 * Builds the list content of the group-management dialog. It shows a member count, the current
 * user's role label and one row per channel recipient. When there is room, it adds a heading and
 * rows for friends who can be added. Every row gets the same shared channel, working and
 * confirmation states, so an action started from one row is seen by the others. Recipient rows are
 * keyed by recipient id and friend rows by user id, which keeps each item's identity stable as
 * members join or leave.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelRecipient
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.NorvaTorSessionStore

/**
 * Because it implements (LazyListScope) -> Unit, an instance can be passed directly as the content
 * lambda of a lazy list.
 */
internal class NorvaTorManageGroupDialogLazyContent(
    private val friends: List<NorvaTorRelationship>,
    private val channelDelegate: MutableState<NorvaTorChannel>,
    private val currentUserId: String,
    private val workingDelegate: MutableState<Boolean>,
    private val confirmRemoveDelegate: MutableState<NorvaTorChannelRecipient?>,
    private val api: NorvaTorApi,
    private val token: String?,
    private val sessions: NorvaTorSessionStore,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val errorDelegate: MutableState<String?>,
    private val onChanged: (NorvaTorChannel) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            ManageGroupMemberCount(channel = channelDelegate, currentUserId = currentUserId)(this, 0)
        }
        lazyColumn.item {
            ManageGroupRoleLabel(currentUserId = currentUserId, channel = channelDelegate)(this, 0)
        }
        // The recipient rows are built from the channel value read at this point, while each row
        // also receives the channel state itself for later updates.
        val recipients = channelDelegate.value.recipients
        lazyColumn.items(
            items = recipients,
            key = { recipient -> recipient.id },
        ) { recipient ->
            NorvaTorManageGroupDialogRecipientContent(
                recipient = recipient,
                currentUserId = currentUserId,
                channelDelegate = channelDelegate,
                workingDelegate = workingDelegate,
                confirmRemoveDelegate = confirmRemoveDelegate,
            )
        }
        // Friends can only be added while fewer than nine other members are in the group.
        val nonOwnerParticipants = channelDelegate.value.recipients.count { it.id != currentUserId }
        // With eight other recipients the check passes, and with nine neither the heading nor any
        // friend rows are added. The current user is left out of the count, so their own entry
        // never takes a slot.
        if (nonOwnerParticipants < 9) {
            lazyColumn.item {
                Text(
                    text = l10n("Добавить друга"),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            // A relationship is offered only if it is marked as a friend, is not the current user
            // and is not already a recipient. For example, a friend who is already in the group is
            // skipped even when the limit allows more members.
            val addableFriends = friends.filter { friend ->
                friend.isFriend && friend.userId != currentUserId &&
                    channelDelegate.value.recipients.none { it.id == friend.userId }
            }
            // Each add row receives the API, the token (which may be null here), the session store
            // and the shared error and working states, so the row performs the add itself and
            // reports the result through onChanged.
            lazyColumn.items(
                items = addableFriends,
                key = { friend -> friend.userId },
            ) { friend ->
                NorvaTorAddFriendItem(
                    item = friend,
                    working = workingDelegate,
                    api = api,
                    token = token,
                    channel = channelDelegate,
                    sessions = sessions,
                    onDismiss = onDismiss,
                    scope = scope,
                    error = errorDelegate,
                    onChange = onChanged,
                )
            }
        }
    }
}
