package ru.norvator.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.ui.theme.mobileMuted

/**
 * A channel's or DM's message side: the timeline, the composer and the message actions sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NorvaTorMessagePane(state: NorvaTorUiState, viewModel: NorvaTorViewModel) {
    val onUpdateComposer = remember(viewModel) { NorvaTorUpdateComposerReference(viewModel) }
    val onSend = remember(viewModel) { NorvaTorSendMessageReference(viewModel) }
    val onReply = remember(viewModel) { NorvaTorReplyToMessageReference(viewModel) }
    val onCancelReply = remember(viewModel) { NorvaTorCancelReplyReference(viewModel) }
    val onBeginEditing = remember(viewModel) { NorvaTorBeginEditingMessageReference(viewModel) }
    val onCancelEditing = remember(viewModel) { NorvaTorCancelEditingReference(viewModel) }
    val onOpenActions = remember(viewModel) { NorvaTorOpenMessageActionsReference(viewModel) }
    val onDismissActions = remember(viewModel) { NorvaTorDismissMessageActionsReference(viewModel) }
    val onPin = remember(viewModel) { NorvaTorPinSelectedMessageReference(viewModel) }
    val onDelete = remember(viewModel) { NorvaTorDeleteSelectedMessageReference(viewModel) }
    val onAddReaction = remember(viewModel) { NorvaTorAddReactionReference(viewModel) }
    val currentUserId = state.currentUser?.id.orEmpty()
    Column(Modifier.fillMaxSize()) {
        NorvaTorMessageList(
            state = state,
            onOpenActions = onOpenActions,
            onToggleReaction = { message, emoji -> viewModel.toggleReaction(message, emoji) },
            onLoadOlder = { viewModel.loadOlderMessages() },
            modifier = Modifier.weight(1f),
        )
        NorvaTorComposerExtras(state, viewModel)
        NorvaTorComposer(state, onUpdateComposer, onSend, onCancelReply, onCancelEditing) { NorvaTorComposerTools(state, viewModel) }
        if (state.emojiPickerVisible) NorvaTorExpressionPicker(state, viewModel)
    }
    val selected = state.messages.firstOrNull { it.id == state.selectedMessageId } ?: return
    ModalBottomSheet(onDismissRequest = onDismissActions, modifier = Modifier.testTag("message-actions")) {
        Row(Modifier.padding(horizontal = 16.dp)) {
            QUICK_REACTIONS.forEach { emoji ->
                TextButton(onClick = { onAddReaction(emoji); onDismissActions() }) { Text(emoji) }
            }
        }
        SheetAction(
            label = l10n("Ответить"),
            icon = Icons.AutoMirrored.Rounded.Reply,
            onClick = remember(selected) { ReplyToMessageAction(onReply, selected, onDismissActions) },
        )
        if (selected.isMine(currentUserId)) {
            SheetAction(
                label = l10n("Изменить"),
                icon = Icons.Rounded.Edit,
                onClick = remember(selected) { BeginEditingMessageAction(onBeginEditing, selected, onDismissActions) },
            )
        }
        MessageActionsSheetContent(selected, currentUserId, onPin, onDelete, null, onDismissActions)
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

private val QUICK_REACTIONS = listOf("👍", "❤️", "😂")

/**
 * One row of a bottom sheet: an icon and a label; destructive rows are drawn in the error colour.
 */
@Composable
internal fun SheetAction(label: String, icon: ImageVector, onClick: () -> Unit, destructive: Boolean = false) {
    val color = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = if (destructive) color else MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(16.dp))
        Text(label, color = color)
    }
}

/**
 * The day dividers and messages of the timeline, oldest first.
 */
internal fun timelineRows(messages: List<NorvaTorMessage>): List<NorvaTorTimelineRow> {
    val rows = mutableListOf<NorvaTorTimelineRow>()
    var day: String? = null
    mergeTimeline(messages, emptyList()).forEach { message ->
        val messageDay = message.timestamp.take(10)
        if (messageDay != day) {
            day = messageDay
            rows += NorvaTorTimelineRow.DayDivider(messageDay)
        }
        rows += NorvaTorTimelineRow.MessageEntry(message)
    }
    return rows
}

/**
 * The timeline, newest at the bottom; reaching its top asks for the page before.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NorvaTorMessageList(
    state: NorvaTorUiState,
    onOpenActions: (String) -> Unit,
    onToggleReaction: (NorvaTorMessage, String) -> Unit,
    onLoadOlder: () -> Unit,
    modifier: Modifier,
) {
    val rows = remember(state.messages) { timelineRows(state.messages).asReversed() }
    val listState = rememberLazyListState()
    // A new last message (sent or received) brings the bottom of the timeline into view.
    val newest = rows.firstOrNull()?.key
    LaunchedEffect(newest) { if (newest != null) listState.scrollToItem(0) }
    LaunchedEffect(listState, rows.size, state.hasMoreMessages) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            if (last != null && last >= rows.lastIndex && state.hasMoreMessages) onLoadOlder()
        }
    }
    LazyColumn(modifier.fillMaxWidth().testTag("channel-messages"), state = listState, reverseLayout = true) {
        if (state.messagesLoading && rows.isEmpty()) item(key = "loading") { CircularProgressIndicator(Modifier.padding(16.dp)) }
        items(rows, key = { it.key }) { row ->
            when (row) {
                is NorvaTorTimelineRow.DayDivider -> Text(
                    row.label,
                    color = mobileMuted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("day-${row.label}"),
                )
                is NorvaTorTimelineRow.MessageEntry -> NorvaTorMessageRow(row.message, state.busyMessageActions, onOpenActions, onToggleReaction)
            }
        }
        if (state.loadingOlderMessages) item(key = "older") { CircularProgressIndicator(Modifier.padding(16.dp).testTag("older-loading")) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NorvaTorMessageRow(
    message: NorvaTorMessage,
    busy: Set<String>,
    onOpenActions: (String) -> Unit,
    onToggleReaction: (NorvaTorMessage, String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = {}, onLongClick = { onOpenActions(message.id) })
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("message-${message.id}"),
    ) {
        message.referencedMessage?.let { Text("↪ ${it.authorName}: ${it.content}", color = mobileMuted, maxLines = 1) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(message.author.displayName, style = MaterialTheme.typography.labelLarge)
            if (message.pinned) Text("  📌", modifier = Modifier.testTag("message-pinned-${message.id}"))
            if (message.editedTimestamp != null) Text("  " + l10n("(изм.)"), color = mobileMuted)
        }
        Text(message.content)
        NorvaTorMessageAttachments(message)
        if (message.reactionDetails.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                message.reactionDetails.forEach { reaction ->
                    AssistChip(
                        onClick = { onToggleReaction(message, reaction.emoji) },
                        enabled = message.id !in busy,
                        label = { Text("${reaction.emoji} ${reaction.count}") },
                        modifier = Modifier.testTag("reaction-${message.id}-${reaction.emoji}"),
                    )
                }
            }
        }
    }
}

/**
 * The composer: the reply or edit bar over the text field; the IME action and the button send.
 */
@Composable
internal fun NorvaTorComposer(
    state: NorvaTorUiState,
    onUpdateComposer: (String) -> Unit,
    onSend: () -> Unit,
    onCancelReply: () -> Unit,
    onCancelEditing: () -> Unit,
    tools: @Composable () -> Unit = {},
) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        state.replyTarget?.let { target ->
            Row(Modifier.testTag("composer-reply"), verticalAlignment = Alignment.CenterVertically) {
                Text(l10n("Ответ") + ": " + target.authorName, color = mobileMuted, modifier = Modifier.weight(1f), maxLines = 1)
                IconButton(onClick = onCancelReply, modifier = Modifier.testTag("composer-reply-cancel")) { CloseIcon() }
            }
        }
        if (state.editingMessageId != null) {
            Row(Modifier.testTag("composer-edit"), verticalAlignment = Alignment.CenterVertically) {
                Text(l10n("Редактирование сообщения"), color = mobileMuted, modifier = Modifier.weight(1f))
                IconButton(onClick = onCancelEditing, modifier = Modifier.testTag("composer-edit-cancel")) { CloseIcon() }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            tools()
            OutlinedTextField(
                value = state.composerText,
                onValueChange = onUpdateComposer,
                modifier = Modifier.weight(1f).testTag("composer-input"),
                placeholder = { Text(l10n("Сообщение")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = remember(onSend) { SendOnKeyboardAction(onSend) }),
            )
            IconButton(
                onClick = onSend,
                enabled = !state.isSending && (state.composerText.isNotBlank() || state.attachments.isNotEmpty()),
                modifier = Modifier.testTag("composer-send"),
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = l10n("Отправить"))
            }
        }
    }
}
