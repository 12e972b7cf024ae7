/*
 * Puts the message pane together and draws its timeline. The pane creates its viewModel references
 * once and provides mention references to the rich text below it. It lays out the list, the
 * composer extras, the composer and the picker, then adds the forward sheet, the report dialog
 * and, when a message is selected, the actions sheet. timelineRows inserts day dividers between
 * messages. The list reverses those rows so that index 0, the newest, sits at the bottom, and it
 * asks for older pages at the top. Each row reads its own swipe-to-reply gesture and long press,
 * and the composer's send button is gated on state.
 */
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.extractNorvaTorSnowflakeTimestamp
import ru.norvator.app.ui.theme.mobileMuted

/**
 * A channel's or DM's message side: the timeline, the composer and the message actions sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NorvaTorMessagePane(state: NorvaTorUiState, viewModel: NorvaTorViewModel) {
    // Each reference is remembered per viewModel, so the children receive stable callables instead
    // of new lambdas on every recomposition.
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
    val onOpenForward = remember(viewModel) { NorvaTorOpenForwardSheetReference(viewModel) }
    val onForward = remember(viewModel) { NorvaTorForwardSelectedMessageReference(viewModel) }
    val onDismissForward = remember(viewModel) { NorvaTorDismissForwardSheetReference(viewModel) }
    val currentUserId = state.currentUser?.id.orEmpty()
    val onReportMessage = remember(viewModel) { ReportMessageRef(viewModel) }
    // This holds the report target. The actions sheet sets it, which shows the dialog; the
    // dialog's dismiss clears it, and its submit passes the channel, message, category and info
    // on.
    val reportTarget = remember { mutableStateOf<NorvaTorReportTarget.Message?>(null) }
    reportTarget.value?.let { target ->
        NorvaTorReportDialog(target, { reportTarget.value = null }) { category, info -> onReportMessage(target.channelId, target.messageId, category, info) }
    }
    // Mentions in rich text show names of the users and channels the app knows; a tap opens them.
    val references = remember(state.knownUsers, state.guildChannels, state.dmChannels) {
        NorvaTorMessageReferences(
            users = state.knownUsers.mapValues { it.value.displayName },
            channels = (state.guildChannels + state.dmChannels).associate { it.id to it.title(state.currentUser?.id) },
            onUserClick = { viewModel.openFriendProfile(it) },
            onChannelClick = NorvaTorSelectChannelReference(viewModel),
        )
    }
    // The provider makes the references available to the rich text deep in the tree without
    // passing them through each call.
    CompositionLocalProvider(LocalNorvaTorMessageReferences provides references) { Column(Modifier.fillMaxSize()) {
        // The weight gives the list all the remaining height, which keeps the composer and picker
        // at the bottom.
        NorvaTorMessageList(
            state = state,
            onOpenActions = onOpenActions,
            onReply = onReply,
            onToggleReaction = { message, emoji -> viewModel.toggleReaction(message, emoji) },
            onLoadOlder = { viewModel.loadOlderMessages() },
            modifier = Modifier.weight(1f),
        )
        NorvaTorComposerExtras(state, viewModel)
        // The tools slot puts the attach, expression and voice buttons in the composer row, ahead
        // of the text field.
        NorvaTorComposer(state, onUpdateComposer, onSend, onCancelReply, onCancelEditing) { NorvaTorComposerTools(state, viewModel) }
        if (state.emojiPickerVisible) NorvaTorExpressionPicker(state, viewModel)
    } }
    // The forward sheet decides for itself whether to show, so it is composed unconditionally.
    NorvaTorForwardSheet(state, onForward, onDismissForward)
    // Everything below runs only while a selected id matches a loaded message; a selected id that
    // is not loaded shows no sheet.
    val selected = state.messages.firstOrNull { it.id == state.selectedMessageId } ?: return
    ModalBottomSheet(onDismissRequest = onDismissActions, modifier = Modifier.testTag("message-actions")) {
        Row(Modifier.padding(horizontal = 16.dp)) {
            // Each quick reaction is added to the selected message, and then the sheet closes.
            QUICK_REACTIONS.forEach { emoji ->
                TextButton(onClick = { onAddReaction(emoji); onDismissActions() }) { Text(emoji) }
            }
        }
        // remember(selected) rebuilds the action when the selected message object changes, so it
        // never replies to a stale message.
        SheetAction(
            label = l10n("Ответить"),
            icon = Icons.AutoMirrored.Rounded.Reply,
            onClick = remember(selected) { ReplyToMessageAction(onReply, selected, onDismissActions) },
        )
        // Editing is offered only for the current user's own messages.
        if (selected.isMine(currentUserId)) {
            SheetAction(
                label = l10n("Изменить"),
                icon = Icons.Rounded.Edit,
                onClick = remember(selected) { BeginEditingMessageAction(onBeginEditing, selected, onDismissActions) },
            )
        }
        SheetAction(label = l10n("Переслать"), icon = Icons.AutoMirrored.Rounded.Forward, onClick = onOpenForward)
        // Reporting sets the dialog target first and then closes the sheet, so the dialog stays up
        // after the sheet is gone.
        MessageActionsSheetContent(selected, currentUserId, onPin, onDelete, { reportTarget.value = NorvaTorReportTarget.Message(selected.channelId, selected.id); onDismissActions() }, onDismissActions)
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/**
 * The order of this list is the order of the buttons on the sheet.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂")

/**
 * One row of a bottom sheet: an icon and a label; destructive rows are drawn in the error colour.
 */
@Composable
internal fun SheetAction(label: String, icon: ImageVector, onClick: () -> Unit, destructive: Boolean = false) {
    // Unspecified lets the Text use its default colour. The icon gets an explicit onSurface tint
    // instead, because an Unspecified tint would leave the icon untinted.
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
    // Messages are walked oldest first after mergeTimeline. A divider is inserted whenever the
    // date changes, so the days A, A, B give Divider(A), message, message, Divider(B), message.
    mergeTimeline(messages, emptyList()).forEach { message ->
        // The day is read from the message id's creation time, in the device's zone.
        val messageDay = extractNorvaTorSnowflakeTimestamp(message.id)?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }
        // A message whose id yields no timestamp gets no divider and stays under the previous day;
        // day keeps its value.
        if (messageDay != null && messageDay != day) {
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
    onReply: (String) -> Unit,
    onToggleReaction: (NorvaTorMessage, String) -> Unit,
    onLoadOlder: () -> Unit,
    modifier: Modifier,
) {
    // The reversed view puts the newest row at index 0, and reverseLayout then draws index 0 at
    // the bottom.
    val rows = remember(state.messages) { timelineRows(state.messages).asReversed() }
    val listState = rememberLazyListState()
    // A new last message (sent or received) brings the bottom of the timeline into view.
    val newest = rows.firstOrNull()?.key
    LaunchedEffect(newest) { if (newest != null) listState.scrollToItem(0) }
    // snapshotFlow emits only when the last visible index changes, so reaching the top, which is
    // the oldest row at the last index, calls onLoadOlder once. A new row count or hasMoreMessages
    // restarts the effect, and it calls again if the top is still visible and more pages exist.
    LaunchedEffect(listState, rows.size, state.hasMoreMessages) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            if (last != null && last >= rows.lastIndex && state.hasMoreMessages) onLoadOlder()
        }
    }
    LazyColumn(modifier.fillMaxWidth().testTag("channel-messages"), state = listState, reverseLayout = true) {
        // The spinner appears only on a first load, while there are no rows yet.
        if (state.messagesLoading && rows.isEmpty()) item(key = "loading") { CircularProgressIndicator(Modifier.padding(16.dp)) }
        // Stable row keys keep the scroll position and each row's remembered swipe offset across
        // updates.
        items(rows, key = { it.key }) { row ->
            when (row) {
                is NorvaTorTimelineRow.DayDivider -> Text(
                    row.label,
                    color = mobileMuted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("day-${row.label}"),
                )
                is NorvaTorTimelineRow.MessageEntry -> NorvaTorMessageRow(row.message, state.busyMessageActions, onOpenActions, onReply, onToggleReaction)
            }
        }
        // Items after the rows sit at the visual top because of the reversed layout.
        if (state.loadingOlderMessages) item(key = "older") { CircularProgressIndicator(Modifier.padding(16.dp).testTag("older-loading")) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NorvaTorMessageRow(
    message: NorvaTorMessage,
    busy: Set<String>,
    onOpenActions: (String) -> Unit,
    onReply: (String) -> Unit,
    onToggleReaction: (NorvaTorMessage, String) -> Unit,
) {
    // The offset is keyed on the message id, so a reused row does not inherit another message's
    // swipe.
    val swipeOffset = remember(message.id) { mutableStateOf(0f) }
    // The 72dp threshold is converted to pixels for this screen's density.
    val replyThresholdPx = with(LocalDensity.current) { 72.dp.toPx() }
    Column(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
            .pointerInput(message.id) {
                // The release, cancel and drag handlers are separate objects that share
                // swipeOffset; the release and drag handlers also share the pixel threshold.
                detectHorizontalDragGestures(
                    onDragEnd = SwipeReplyRelease(swipeOffset, { onReply(message.id) }, replyThresholdPx),
                    onDragCancel = SwipeOffsetReset(swipeOffset),
                    onHorizontalDrag = SwipeDragUpdate(swipeOffset, replyThresholdPx),
                )
            }
            .pointerInput(message.id) {
                // A press held still opens the actions. It is read ahead of the rich text, whose
                // tap detector (links, spoilers) takes the press before a clickable around it sees it.
                awaitEachGesture {
                    // The Initial pass sees the press before the children, and requireUnconsumed =
                    // false lets a press already consumed elsewhere still start the timer.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // withTimeoutOrNull returns null only if the timeout elapses while the pointer
                    // stays down and within the slop. Breaking out of the loop completes the block
                    // with Unit, which counts as released.
                    val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        while (true) {
                            // If this pointer has no change in the event, it is treated as
                            // released.
                            val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id } ?: break
                            // Lifting the finger or moving it past the touch slop ends the wait,
                            // so a horizontal swipe never opens the actions.
                            if (!change.pressed || (change.position - down.position).getDistance() > viewConfiguration.touchSlop) break
                        }
                    }
                    // Nothing is consumed here, so the rich text and the swipe detector still
                    // receive the same events.
                    if (released == null) onOpenActions(message.id)
                }
            }
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("message-${message.id}"),
    ) {
        // The quoted reply is cut to one line.
        message.referencedMessage?.let { Text("↪ ${it.authorName}: ${it.content}", color = mobileMuted, maxLines = 1) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(message.author.displayName, style = MaterialTheme.typography.labelLarge)
            if (message.pinned) Text("  📌", modifier = Modifier.testTag("message-pinned-${message.id}"))
            if (message.editedTimestamp != null) Text("  " + l10n("(изм.)"), color = mobileMuted)
        }
        NorvaTorRichText(message.content)
        NorvaTorMessageAttachments(message)
        // Stickers, embeds and the fallback are drawn as NorvaTorExplorerMessage draws them
        // (NorvaTorChannelExplorer.kt, left out of the build: that piece does not compile on its own).
        message.stickers.forEach { sticker ->
            AsyncImage(model = sticker.url, contentDescription = sticker.name, imageLoader = rememberNorvaTorImageLoader(), contentScale = ContentScale.Fit, modifier = Modifier.size(140.dp))
        }
        // Each embed shows its title, description and url, plus one image that prefers imageUrl
        // over thumbnailUrl.
        message.embeds.forEach { embed ->
            embed.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            embed.description?.let { NorvaTorRichText(it) }
            embed.url?.let { NorvaTorRichText(it) }
            (embed.imageUrl ?: embed.thumbnailUrl)?.let { imageUrl ->
                AsyncImage(model = imageUrl, contentDescription = embed.title, imageLoader = rememberNorvaTorImageLoader(), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp))
            }
        }
        // Fallback when nothing visible was rendered from content, attachments, embeds or
        // stickers (a call message, for one). Reactions and the pinned flag do not count.
        if (message.content.isBlank() && message.attachments.isEmpty() && message.embeds.isEmpty() && message.stickers.isEmpty()) {
            Text(tr("Событие в канале"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Chips are disabled while the message's id is in the busy set, so a reaction change that
        // is still running cannot be sent again.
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
        // The reply bar and the edit bar come from separate fields, so both can show at once.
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
            // The keyboard Send action runs onSend through SendOnKeyboardAction; the enabled rule
            // of the button below does not apply to that path.
            OutlinedTextField(
                value = state.composerText,
                onValueChange = onUpdateComposer,
                modifier = Modifier.weight(1f).testTag("composer-input"),
                placeholder = { Text(l10n("Сообщение")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = remember(onSend) { SendOnKeyboardAction(onSend) }),
            )
            // Sending needs no send in progress and either non-blank text or a staged attachment.
            // Blank text with one attachment is enabled, while blank text with no attachments is
            // disabled.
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

/**
 * The channels a message can be forwarded to: the server's text channels and the direct messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NorvaTorForwardSheet(state: NorvaTorUiState, onForward: (String) -> Unit, onDismiss: () -> Unit) {
    // Nothing is drawn unless a message is being forwarded.
    if (state.forwardingMessageId == null) return
    val userId = state.currentUser?.id
    // Text guild channels that are not links are listed first, followed by every DM.
    val targets = state.guildChannels.filter { it.isTextBased && !it.isLink } + state.dmChannels
    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("forward-sheet")) {
        Text(l10n("Переслать в"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        LazyColumn {
            items(targets, key = { it.id }) { channel ->
                Text(
                    (if (channel.guildId != null) "# " else "") + channel.title(userId),
                    Modifier.fillMaxWidth().clickable { onForward(channel.id) }.padding(16.dp).testTag("forward-${channel.id}"),
                )
            }
        }
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}
