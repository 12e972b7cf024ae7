/*
 * Draws one member row of a group channel. The member's name fills the remaining width. A Remove
 * button appears only when the current user owns the channel and the row is someone else. Clicking
 * Remove does not remove anything itself; it only stores the member in the confirmRemove state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelRecipient

@Composable
internal fun NorvaTorGroupMemberItem(
    item: NorvaTorChannelRecipient,
    channel: NorvaTorChannel,
    currentUserId: String?,
    working: Boolean,
    confirmRemove: MutableState<NorvaTorChannelRecipient?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only the group owner may remove other members.
        if (channel.ownerId == currentUserId && item.id != currentUserId) {
            TextButton(
                onClick = remember(item) { { confirmRemove.value = item } },
                enabled = !working,
            ) { Text("Remove") }
        }
    }
}
