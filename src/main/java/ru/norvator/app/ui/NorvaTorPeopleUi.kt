/*
 * Draws the social pieces of the mobile app: the add-friend dialog, rows for conversations and
 * friends, a tappable profile preview, and the friend profile sheet with its message, call and
 * invite buttons. Every row goes through the private NorvaTorPersonRow, so they all share one
 * layout of avatar, title and optional muted subtitle. The composables only read NorvaTorUiState
 * and report taps through callbacks, and the view model owns every value they show.
 * NorvaTorSocialActionsDefault gives do-nothing handlers for screens drawn outside the workspace.
 * ProfileMessageAction ties the sheet's message button to the view model in a fixed order.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.ui.theme.mobileMuted
import ru.norvator.app.ui.theme.norvaTorControlShape

/** The icons the social screens name. */
internal object NorvaTorIcons {
    val Send = Icons.AutoMirrored.Rounded.Send
    val Person = Icons.Rounded.Person
    val Block = Icons.Rounded.Block
}

/** Social actions that do nothing, for screens drawn outside the signed-in workspace. */
fun NorvaTorSocialActionsDefault() = NorvaTorSocialActions(
    currentUserId = null,
    busyMessages = emptySet(),
    busyContact = null,
    contactError = null,
    relationship = { _, _ -> },
    reaction = { _, _ -> },
    pin = {},
    openPresence = {},
    openContacts = {},
)

/** Asks for a friend's NorvaTorTag (name#1234) or numeric id; the server's refusal shows below. */
@Composable
internal fun NorvaTorAddFriendDialog(
    state: NorvaTorUiState,
    onInput: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed text comes from state.addFriendInput and goes back through onInput, so the view
    // model holds the draft. The submit button stays disabled while the draft is blank or only
    // whitespace.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Добавить друга")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.addFriendInput,
                    onValueChange = onInput,
                    placeholder = { Text("name#1234") },
                    singleLine = true,
                    modifier = Modifier.testTag("add-friend-input"),
                )
                // The server's refusal stays under the field until the state clears
                // relationshipError.
                state.relationshipError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = state.addFriendInput.isNotBlank(), modifier = Modifier.testTag("add-friend-submit")) {
                Text(tr("Отправить заявку"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}

/** One direct or group conversation, highlighted while it is open. */
@Composable
internal fun NorvaTorDmRow(channel: NorvaTorChannel, currentUser: NorvaTorUser, selected: Boolean, onClick: () -> Unit) {
    // A channel of type 1 gets no subtitle. Any other type shows its recipient count, so three
    // recipients give "Участников: 3". The avatar is the channel icon, or else the first recipient
    // who is not the current user, or null when there is no such recipient.
    NorvaTorPersonRow(
        title = channel.title(currentUser.id),
        subtitle = if (channel.type == 1) null else trf("Участников: %d", channel.recipients.size),
        avatarUrl = channel.iconUrl ?: channel.recipients.firstOrNull { it.id != currentUser.id }?.avatarUrl,
        selected = selected,
        onClick = onClick,
        tag = "dm-row-${channel.id}",
    )
}

/** One friend or request, with its presence. */
@Composable
internal fun FriendRelationshipRow(relationship: NorvaTorRelationship, presence: String, onClick: () -> Unit) {
    NorvaTorPersonRow(
        title = relationship.displayName,
        subtitle = when {
            relationship.isIncomingRequest -> tr("Входящая заявка")
            relationship.isOutgoingRequest -> tr("Исходящая заявка")
            relationship.isBlocked -> tr("Заблокирован")
            else -> presenceLabel(presence)
        },
        avatarUrl = relationship.user?.avatarUrl,
        selected = false,
        onClick = onClick,
        tag = "friend-row-${relationship.userId}",
    )
}

@Composable
private fun NorvaTorPersonRow(title: String, subtitle: String?, avatarUrl: String?, selected: Boolean, onClick: () -> Unit, tag: String) {
    // clickable comes before padding in the chain, so the vertical padding is part of the tap
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileAvatar(avatarUrl, title, Modifier.size(40.dp), norvaTorControlShape(12.dp))
        Spacer(Modifier.width(12.dp))
        // The weight makes the text column take the width left after the 40dp avatar and the 12dp
        // gap, so a long title is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            // With a null subtitle the row shows only the title line.
            subtitle?.let { Text(it, color = mobileMuted, maxLines = 1, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** A user's avatar and name with a line below it; tapping it opens the profile. */
@Composable
internal fun NorvaTorProfilePreviewSurface(user: NorvaTorUser?, onOpen: (String) -> Unit, supporting: String) {
    // Draws nothing when the user is null or has no display name. The tap sends the user's id, not
    // the user object.
    val name = user?.displayName ?: return
    NorvaTorPersonRow(name, supporting, user.avatarUrl, selected = false, onClick = { onOpen(user.id) }, tag = "profile-preview-${user.id}")
}

/** A friend's profile: name, bio, the chat button and the contact actions. */
@Composable
internal fun NorvaTorFriendProfileSheet(
    state: NorvaTorUiState,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onInvite: (String) -> Unit,
    onAudioCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
) {
    // With no selected friend there is no sheet. The relationship can be null when the user is not
    // in the list, and each button below checks it.
    val userId = state.selectedFriendUserId ?: return
    val relationship = state.relationships.firstOrNull { it.userId == userId }
    // A loaded profile's user comes before the relationship's user, so fresher data wins once the
    // fetch completes.
    val user = state.selectedFriendProfile?.user ?: relationship?.user
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("friend-profile"),
        title = { Text(user?.displayName ?: relationship?.displayName ?: userId) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The progress bar shows while the profile loads, and whatever is already known is
                // still drawn beneath it.
                if (state.friendProfileLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                user?.handle?.let { Text(it, color = mobileMuted) }
                state.selectedFriendProfile?.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
                state.friendProfileError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                NorvaTorContactActions(userId, relationship)
                // Inviting needs both an accepted friendship and an open server, since the invite
                // goes to state.selectedGuildId.
                if (relationship?.isFriend == true && state.selectedGuildId != null) {
                    TextButton(onClick = { onInvite(userId) }, modifier = Modifier.testTag("friend-profile-invite")) { Text(tr("Пригласить на сервер")) }
                }
                // The call buttons appear only for friends. Pending, blocked or unknown users get
                // none.
                if (relationship?.isFriend == true) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onAudioCall(userId) }, modifier = Modifier.testTag("friend-profile-audio-call")) { Text(tr("Позвонить")) }
                        OutlinedButton(onClick = { onVideoCall(userId) }, modifier = Modifier.testTag("friend-profile-video-call")) { Text(tr("Видеозвонок")) }
                    }
                }
            }
        },
        confirmButton = {
            if (relationship?.isFriend == true) {
                // For a non-friend the confirm slot stays empty, so only "Закрыть" is shown.
                TextButton(onClick = { onMessage(userId) }, modifier = Modifier.testTag("friend-profile-message")) { Text(tr("Написать")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Закрыть")) } },
    )
}

/** The profile sheet's "message" button: closes the sheet and opens the chat with the friend. */
internal class ProfileMessageAction(private val viewModel: NorvaTorViewModel) : (String) -> Unit {
    /**
     * The profile sheet is dismissed first and the chat opens after it. A new OpenFriendChat is
     * built on each tap.
     */
    override fun invoke(userId: String) {
        viewModel.dismissFriendProfile()
        OpenFriendChat(viewModel).invoke(userId)
    }
}
