/*
 * Handles the actions on messages of the open channel: the composer's reply and edit modes, the
 * actions sheet, pin and reaction changes, deletion, paging back through history and forwarding.
 * Each action finds its message by id in the loaded timeline, so an id that is no longer loaded
 * does nothing. Network calls run on viewModelScope. A CancellationException is rethrown, not
 * shown as an error. Delete, forward and the older-page load write their result back only after
 * checking, respectively, that the session and token, the session, or the open channel are
 * unchanged. busyMessageActions holds the ids of messages with a change in flight.
 */
package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageReference
import ru.norvator.app.core.NorvaTorReaction

// The composer's reply and edit modes and the message actions sheet's members.

private fun NorvaTorViewModel.messageById(messageId: String?): NorvaTorMessage? =
    _uiState.value.messages.firstOrNull { it.id == messageId }

fun NorvaTorViewModel.replyToMessage(messageId: String) {
    // The reply target copies the author's name and the content at this moment.
    val message = messageById(messageId) ?: return
    _uiState.update {
        it.copy(replyTarget = NorvaTorMessageReference(message.id, message.author.displayName, message.content))
    }
}

fun NorvaTorViewModel.cancelReply() {
    _uiState.update { it.copy(replyTarget = null) }
}

fun NorvaTorViewModel.beginEditingMessage(messageId: String) {
    val state = _uiState.value
    val channelId = state.selectedChannelId ?: return
    // Only the current user's own messages can be edited; isMine receives the current id, which
    // may be null.
    val message = messageById(messageId)?.takeIf { it.isMine(state.currentUser?.id) } ?: return
    // The draft being typed is put aside and comes back when the edit ends.
    if (state.editingMessageId == null) editingDrafts[channelId] = state.composerText to state.attachments
    // Starting an edit drops any reply target. The draft is stashed only when entering edit mode,
    // so moving from one edit straight to another keeps the original draft, not the first edit's
    // text.
    _uiState.update {
        it.copy(
            editingMessageId = message.id,
            editingMessageContent = message.content,
            composerText = message.content,
            replyTarget = null,
        )
    }
}

fun NorvaTorViewModel.cancelEditing() {
    val channelId = _uiState.value.selectedChannelId ?: return
    // Without a stashed draft, the composer is emptied and the attachments are left as they are.
    val saved = editingDrafts.remove(channelId)
    _uiState.update {
        it.copy(
            editingMessageId = null,
            editingMessageContent = null,
            editingMessageAttachments = null,
            composerText = saved?.first.orEmpty(),
            attachments = saved?.second ?: it.attachments,
        )
    }
}

fun NorvaTorViewModel.openMessageActions(messageId: String) {
    // Opening the sheet clears the error from the previous action.
    _uiState.update { it.copy(selectedMessageId = messageId, messageActionError = null) }
}

fun NorvaTorViewModel.dismissMessageActions() {
    _uiState.update { it.copy(selectedMessageId = null) }
}

/**
 * Runs one pin or reaction change on a message, marking it busy until the server's copy is back.
 */
private fun NorvaTorViewModel.interact(message: NorvaTorMessage, action: suspend (String) -> Unit) {
    val token = sessionStore.readToken() ?: return
    val userId = _uiState.value.currentUser?.id ?: return
    // While the message's id is in busyMessageActions, further taps on it are ignored.
    if (message.id in _uiState.value.busyMessageActions) return
    _uiState.update { it.copy(busyMessageActions = it.busyMessageActions + message.id, messageActionError = null) }
    // The session, token and user id are captured now and passed along to
    // mutateMessageInteraction.
    val session = sessionGeneration
    viewModelScope.launch { mutateMessageInteraction(token, message, userId, session, action) }
}

fun NorvaTorViewModel.pinSelectedMessage() {
    val message = messageById(_uiState.value.selectedMessageId) ?: return
    interact(message) { token -> applyMessagePin(message, token) }
}

fun NorvaTorViewModel.addReactionToSelectedMessage(emoji: String) {
    toggleReaction(messageById(_uiState.value.selectedMessageId) ?: return, emoji)
}

/**
 * A reaction chip's tap: the user's own reaction is taken back, any other is added.
 */
fun NorvaTorViewModel.toggleReaction(message: NorvaTorMessage, emoji: String) {
    // An emoji not yet on the message gets a placeholder with count 0 and mine false, so
    // applyReaction always receives a reaction.
    val reaction = message.reactionDetails.firstOrNull { it.emoji == emoji }
        ?: NorvaTorReaction(emoji = emoji, label = emoji, count = 0, mine = false)
    interact(message) { token -> applyReaction(reaction, message, token) }
}

fun NorvaTorViewModel.deleteSelectedMessage() {
    val state = _uiState.value
    // Only the current user's own message can be deleted here.
    val message = messageById(state.selectedMessageId)?.takeIf { it.isMine(state.currentUser?.id) } ?: return
    val token = sessionStore.readToken() ?: return
    val session = sessionGeneration
    _uiState.update { it.copy(busyMessageActions = it.busyMessageActions + message.id, messageActionError = null) }
    viewModelScope.launch {
        val result = runCatching { api.deleteMessage(token, message.channelId, message.id) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // A result that arrives after the session or the token changed is discarded.
        if (session != sessionGeneration || token != sessionStore.readToken()) return@launch
        _uiState.update { current ->
            current.copy(
                messages = if (result.isSuccess) current.messages.filterNot { it.id == message.id } else current.messages,
                messageActionError = result.exceptionOrNull()?.userFacingMessage(),
                busyMessageActions = current.busyMessageActions - message.id,
            )
        }
    }
}

/**
 * The page before the oldest message shown; a short page means the channel's start is reached.
 */
fun NorvaTorViewModel.loadOlderMessages() {
    val state = _uiState.value
    val channelId = state.selectedChannelId ?: return
    // Ids order messages as mergeTimeline does; timestamps can tie within a second.
    val oldest = state.messages.minWithOrNull(compareBy<NorvaTorMessage> { it.id.length }.thenBy { it.id }) ?: return
    // This check comes after oldest, so an empty timeline has already returned. It keeps a page
    // load from overlapping another load.
    if (state.messagesLoading || state.loadingOlderMessages || !state.hasMoreMessages) return
    val token = sessionStore.readToken() ?: return
    val userId = state.currentUser?.id ?: return
    _uiState.update { it.copy(loadingOlderMessages = true) }
    viewModelScope.launch {
        val result = runCatching { api.fetchMessages(token, channelId, userId, OLDER_PAGE, before = oldest.id) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // If the user switched channel meanwhile, the page is dropped and only the loading flag is
        // reset.
        _uiState.update { current ->
            if (current.selectedChannelId != channelId) return@update current.copy(loadingOlderMessages = false)
            val older = result.getOrNull()
            // A page shorter than 50 ends paging: 50 messages back keep hasMoreMessages true, 12
            // set it false. A failed fetch keeps it true and keeps the earlier channelError when
            // there is no new one.
            current.copy(
                loadingOlderMessages = false,
                messages = older?.let { mergeTimeline(it, current.messages) } ?: current.messages,
                hasMoreMessages = older == null || older.size >= OLDER_PAGE,
                channelError = result.exceptionOrNull()?.userFacingMessage() ?: current.channelError,
            )
        }
    }
}

private const val OLDER_PAGE = 50

/** The forward sheet opens for the message whose actions are open. */
fun NorvaTorViewModel.openForwardSheet() {
    // Without a selected message the state is left unchanged; otherwise the actions sheet closes
    // as the forward sheet opens.
    _uiState.update { it.copy(forwardingMessageId = it.selectedMessageId ?: return@update it, selectedMessageId = null) }
}

fun NorvaTorViewModel.dismissForwardSheet() {
    _uiState.update { it.copy(forwardingMessageId = null) }
}

/**
 * Sends the message being forwarded into the chosen channel; a forward into the open channel joins its timeline.
 */
fun NorvaTorViewModel.forwardSelectedMessage(targetChannelId: String) {
    val state = _uiState.value
    val message = messageById(state.forwardingMessageId) ?: return
    val token = sessionStore.readToken() ?: return
    val userId = state.currentUser?.id ?: return
    // guildId is found only when the source channel is in the open guild's channel list; otherwise
    // it is null.
    val guildId = state.guildChannels.firstOrNull { it.id == message.channelId }?.guildId
    val session = sessionGeneration
    // The sheet closes before the request, so a failure shows through messageActionError.
    _uiState.update { it.copy(forwardingMessageId = null, messageActionError = null) }
    viewModelScope.launch {
        val result = runCatching { api.forwardMessage(token, targetChannelId, message.id, message.channelId, guildId, userId) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (session != sessionGeneration) return@launch
        _uiState.update { current ->
            val sent = result.getOrNull()?.takeIf { current.selectedChannelId == targetChannelId }
            current.copy(
                messages = sent?.let { mergeTimeline(current.messages, listOf(it)) } ?: current.messages,
                messageActionError = result.exceptionOrNull()?.userFacingMessage(),
            )
        }
    }
}
