/*
 * Draws one button that offers to add a relationship to a group channel, labelled with that
 * person's display name. Clicking hands the token, session store, shared working and error states,
 * channel state and callbacks to manageGroupDialogUpdate, together with an
 * AddGroupParticipantAction built for this item.
 */
package ru.norvator.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import kotlinx.coroutines.CoroutineScope

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.NorvaTorSessionStore

@Composable
internal fun NorvaTorAddFriendItem(
    item: NorvaTorRelationship,
    working: MutableState<Boolean>,
    api: NorvaTorApi,
    token: String?,
    channel: MutableState<NorvaTorChannel>,
    sessions: NorvaTorSessionStore,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    error: MutableState<String?>,
    onChange: (NorvaTorChannel) -> Unit,
) {
    // The button stays disabled while the shared working flag is true.
    TextButton(
        onClick = {
            manageGroupDialogUpdate(token, sessions, onDismiss, scope, working, error, onChange, channel, AddGroupParticipantAction(api, token, item, channel))
        },
        enabled = !working.value,
    ) {
        Text(
            "+ ${item.displayName}",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
