/*
 * Compose building blocks for the social side of the app: reaction chips under a message, a
 * bottom-sheet editor for the user's presence and custom status, per-contact relationship buttons
 * with a confirmation dialog, and a searchable contacts list. The chips and contact buttons do not
 * take callbacks; they read a NorvaTorSocialActions object from LocalNorvaTorSocialActions and
 * call its reaction and relationship methods, so a screen must provide that local for taps to
 * reach real handlers. The presence editor instead keeps a local draft seeded once from
 * NorvaTorUiState and hands a finished NorvaTorPresenceSettings to onSave, while
 * state.presenceSaving locks its controls.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import ru.norvator.app.core.NorvaTorCustomStatus
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorPresenceSettings
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * Screens that do not provide this local get NorvaTorSocialActionsDefault; being static, a newly
 * provided value recomposes the whole subtree below the provider rather than only the composables
 * that read it.
 */
val LocalNorvaTorSocialActions =
    staticCompositionLocalOf<NorvaTorSocialActions> {
        NorvaTorSocialActionsDefault()
    }

@Composable
fun NorvaTorReactionChips(message: NorvaTorMessage) {
    val actions = LocalNorvaTorSocialActions.current
    val details = message.reactionDetails
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Emoji is the item key, so each emoji may appear only once in reactionDetails; LazyRow
        // requires distinct keys.
        items(details, key = { it.emoji }) { reaction ->
            val entry = reaction
            Surface(
                modifier = Modifier.testTag("online_message_${message.id ?: ""}_reaction_${entry.emoji}"),
                onClick = { actions.reaction(message, entry) },
                shape = norvaTorControlShape(12.dp),
                color =
                    if (entry.mine) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
            ) {
                Text(
                    text = "${entry.emoji} ${entry.count}",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}

/**
 * "invisible" and "offline" share one label, and any status not matched, including "online", falls
 * through to the else label.
 */
fun presenceLabel(status: String): String = when (status) {
    "invisible", "offline" -> l10n("Показывать статус «Не в сети»")
    "idle" -> l10n("Не активен")
    "dnd" -> l10n("Не беспокоить")
    else -> l10n("Сейчас в сети")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NorvaTorPresenceEditor(
    state: NorvaTorUiState,
    onSave: (NorvaTorPresenceSettings) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without keys, so the draft is seeded from the settings at first composition and
    // is not reset if state.presenceSettings changes while the sheet stays open.
    val initial = remember { state.presenceSettings }
    var selectedStatus by remember {
        mutableStateOf(
            if (initial.status == "offline") "invisible" else initial.status
        )
    }
    var statusText by remember { mutableStateOf(initial.customStatus?.text.orEmpty()) }
    var statusEmoji by remember { mutableStateOf(initial.customStatus?.emojiName.orEmpty()) }
    var expiryHours by remember {
        mutableStateOf(
            initial.customStatus?.expiresAt?.let { -1 } ?: 0
        )
    }
    // Rebuilt on every recomposition; the -1 row exists exactly when expiryHours can start at -1,
    // so the preselected value always has a matching radio row.
    val options = mutableListOf<Pair<Int, String>>()
    if (initial.customStatus?.expiresAt != null) {
        options += -1 to l10n("В установленное время")
    }
    options += 0 to l10n("Не сбрасывать")
    options += 1 to l10n("Удалить через 1 час")
    options += 4 to l10n("Удалить через 4 часа")
    options += 24 to l10n("Удалить через сутки")
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                tr("Настройка вашего статуса"),
                style = MaterialTheme.typography.titleLarge,
            )
            if (state.presenceSaving) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Choosing a status only updates the draft; nothing is sent until the save button is
            // pressed.
            listOf("online", "idle", "dnd", "invisible").forEach { status ->
                Surface(
                    enabled = !state.presenceSaving,
                    onClick = { selectedStatus = status },
                    shape = norvaTorControlShape(12.dp),
                    color =
                        if (selectedStatus == status) {
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                ) {
                    Text(presenceLabel(status), modifier = Modifier.padding(12.dp))
                }
            }
            OutlinedTextField(
                value = statusText,
                onValueChange = { if (it.length <= 128) statusText = it },
                enabled = !state.presenceSaving,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Текст статуса")) },
                supportingText = { Text("${statusText.length}/128") },
            )
            OutlinedTextField(
                value = statusEmoji,
                onValueChange = { if (it.length <= 64) statusEmoji = it.trim(':') },
                enabled = !state.presenceSaving,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Эмодзи статуса")) },
                placeholder = { Text("smile") },
                singleLine = true,
            )
            Text(
                tr("Когда сбросить статус"),
                style = MaterialTheme.typography.labelLarge,
            )
            // The radio button and the text button beside it set the same value, so either one
            // selects the row.
            options.forEach { (hours, label) ->
                Row {
                    RadioButton(
                        selected = expiryHours == hours,
                        enabled = !state.presenceSaving,
                        onClick = { expiryHours = hours },
                    )
                    TextButton(
                        enabled = !state.presenceSaving,
                        onClick = { expiryHours = hours },
                    ) {
                        Text(tr(label))
                    }
                }
            }
            // Clearing only empties the draft text, emoji and expiry; the selected presence status
            // stays and nothing is saved until the save button is pressed.
            TextButton(
                enabled = !state.presenceSaving,
                onClick = {
                    statusText = ""
                    statusEmoji = ""
                    expiryHours = 0
                },
            ) {
                Text(tr("Очистить статус"))
            }
            state.presenceError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.presenceSaving,
                onClick = {
                    // -1 keeps the expiry already set on the current status
                    val expiresAt =
                        when (expiryHours) {
                            -1 -> initial.customStatus?.expiresAt
                            // Hours are turned into a timestamp at the moment of saving, not when
                            // the option was chosen: picking 4 and saving at 10:00Z yields the
                            // ISO-8601 string for 14:00Z from Instant.toString.
                            0 -> null
                            else -> Instant.now().plus(Duration.ofHours(expiryHours.toLong())).toString()
                        }
                    onSave(
                        initial.copy(
                            status = selectedStatus,
                            customStatus =
                                if (statusText.isBlank() && statusEmoji.isBlank()) {
                                    null
                                } else {
                                    NorvaTorCustomStatus(
                                        text = statusText.trim().ifBlank { null },
                                        emojiName = statusEmoji.trim().ifBlank { null },
                                        expiresAt = expiresAt,
                                    )
                                },
                        )
                    )
                },
            ) {
                Text(tr("Сохранить"))
            }
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.presenceSaving,
                onClick = onDismiss,
            ) {
                Text(tr("Отмена"))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
fun NorvaTorContactActions(userId: String, relationship: NorvaTorRelationship?) {
    val actions = LocalNorvaTorSocialActions.current
    // Nothing is rendered for the user's own id, so no one can befriend or block themselves.
    if (userId == actions.currentUserId) {
        return
    }
    // Busy is global: while any contact operation runs, every button here is disabled, but the
    // progress bar below appears only for the contact being processed.
    val busy = actions.busyContact != null
    // Holds the pending action string and dialog title; keyed by userId so a half-open
    // confirmation does not carry over when the composable is reused for another user.
    var confirmation by remember(userId) { mutableStateOf<Pair<String, String>?>(null) }
    // Order sets priority: a friend gets the unfriend label even if request flags are also set,
    // then incoming, then outgoing requests.
    val removeLabel = when {
        relationship?.isFriend == true -> l10n("Удалить из друзей")
        relationship?.isIncomingRequest == true -> l10n("Отклонить заявку")
        relationship?.isOutgoingRequest == true -> l10n("Отменить заявку")
        else -> null
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (actions.busyContact == userId) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Accepting and sending a request go straight to actions.relationship without
        // confirmation, unlike remove and block.
        if (relationship?.isIncomingRequest == true) {
            OutlinedButton(
                enabled = !busy,
                onClick = { actions.relationship(userId, "accept") },
                content = {
                    Icon(NorvaTorIcons.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Принять"))
                },
            )
        }
        // A friend request can only be sent when no relationship record exists at all.
        if (relationship == null) {
            OutlinedButton(
                enabled = !busy,
                onClick = { actions.relationship(userId, "send") },
                content = {
                    Icon(NorvaTorIcons.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Отправить заявку"))
                },
            )
        }
        // Removal is routed through the confirmation dialog with the generic "remove" action; the
        // label only changes the wording.
        removeLabel?.let { label ->
            TextButton(
                enabled = !busy,
                onClick = { confirmation = "remove" to label },
            ) {
                Text(tr(label))
            }
        }
        // A blocked contact gets an immediate unblock button; for everyone else, friends included,
        // blocking requires confirmation.
        if (relationship?.isBlocked == true) {
            OutlinedButton(
                enabled = !busy,
                onClick = { actions.relationship(userId, "unblock") },
                content = {
                    Icon(NorvaTorIcons.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Разблокировать"))
                },
            )
        } else {
            TextButton(
                enabled = !busy,
                onClick = { confirmation = "block" to l10n("Заблокировать") },
            ) {
                Icon(NorvaTorIcons.Block, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(tr("Заблокировать"))
            }
        }
        actions.contactError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
    // The body text depends on the action and, for removals, on whether the contact is a friend;
    // the confirm button reuses the title as its label, sends the stored action and closes the
    // dialog.
    confirmation?.let { (action, title) ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text(tr(title)) },
            text = {
                Text(
                    tr(
                        when (action) {
                            "block" -> l10n(
                                "Контакт не сможет отправлять вам личные сообщения. Дружба будет прекращена. Разблокировать его можно в разделе «Контакты».",
                            )

                            else -> if (relationship?.isFriend == true) {
                                l10n("Чтобы снова стать друзьями, потребуется новая заявка.")
                            } else {
                                l10n("Заявка будет удалена.")
                            }
                        },
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        actions.relationship(userId, action)
                        confirmation = null
                    },
                ) {
                    Text(tr(title))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) {
                    Text(tr("Отмена"))
                }
            },
        )
    }
}

@Composable
fun NorvaTorContactsDialog(
    state: NorvaTorUiState,
    onDismiss: () -> Unit,
    onProfile: (String) -> Unit,
) {
    // The query lives only while the dialog stays composed, so reopening the dialog starts with an
    // empty search.
    var search by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("Закрыть"))
            }
        },
        title = {
            Text(tr("Контакты"))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = { Text(tr("Поиск")) },
                    singleLine = true,
                )
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Only the whole query is trimmed; the username match also strips leading '@',
                    // so "@ann" finds username "ann" even though it would not match a display name
                    // "ann". A query of just "@" becomes empty for the username check and so
                    // matches every contact.
                    val query = search.trim()
                    items(
                        state.relationships.filter { contact ->
                            query.isBlank() ||
                                contact.displayName.contains(query, ignoreCase = true) ||
                                contact.user?.username.orEmpty().contains(query.trimStart('@'), ignoreCase = true)
                        },
                    ) { contact ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onProfile(contact.userId) },
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    contact.displayName,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
