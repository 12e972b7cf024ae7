/*
 * Sends a new message, a reply, attachments or an edit through api, then reconciles the result
 * with the view model's drafts and _uiState. The request kind comes from the captured state
 * snapshot. A result is dropped if the session generation or the stored token changed. Otherwise
 * the drafts are cleared and _uiState is updated against its current value, so text typed
 * meanwhile survives. Cancellation is rethrown, and other failures become a channel error or a
 * feedback notice.
 */
package ru.norvator.app.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

// Reconcile one server-confirmed send with the selected channel even if the user already left it.
internal suspend fun NorvaTorViewModel.sendMessageTask(
    state: NorvaTorUiState,
    token: String,
    channelId: String,
    content: String,
    userId: String,
    sessionAtStart: Long,
) {
    // runCatching also catches CancellationException, which is why the failure branch checks for
    // it and rethrows it.
    val result = runCatching {
        when {
            // An edit takes precedence, so the snapshot's attachments and replyTarget are not sent
            // while editingMessageId is set.
            state.editingMessageId != null -> api.editMessage(
                token,
                channelId,
                state.editingMessageId,
                content,
                userId,
            )

            state.attachments.isNotEmpty() -> api.sendAttachments(
                token,
                channelId,
                content,
                state.attachments,
                state.replyTarget,
                userId,
            )

            else -> api.sendMessage(token, channelId, content, state.replyTarget, userId)
        }
    }

    result.getOrNull()?.let { sentMessage ->
        if (sessionAtStart != sessionGeneration || token != sessionStore.readToken()) return@let
        // Edits send no attachments, so only a new message's attachments count as sent; their
        // local files are deleted and their ids are removed from the channel's attachment drafts.
        val sentAttachments = if (state.editingMessageId == null) state.attachments else emptyList()
        sentAttachments.forEach { it.file.delete() }
        attachmentDrafts[channelId] = attachmentDrafts[channelId].orEmpty()
            .filterNot { draft -> sentAttachments.any { sent -> sent.id == draft.id } }
        // finishedEdit is whatever editingDrafts held for this channel, used below to restore the
        // composer's content and attachments.
        val finishedEdit = state.editingMessageId?.let { editingDrafts.remove(channelId) }
        // The text draft is dropped only if it still equals the sent text, so edits made during
        // the send are kept.
        if (state.editingMessageId == null && channelDrafts[channelId] == state.composerText) {
            channelDrafts.remove(channelId)
        }

        // Clear the sending flag, but keep text typed while sending.
        _uiState.update { current ->
            if (current.currentUser?.id != state.currentUser?.id) return@update current
            // If the user has moved to another channel, only isSending is cleared, because the
            // drafts were already reconciled above.
            if (current.selectedChannelId != channelId) {
                return@update current.copy(
                    isSending = false,
                )
            }
            val messageFinishedEdit = state.editingMessageId != null &&
                current.editingMessageId == state.editingMessageId
            // With no saved edit draft, attachments added while sending stay; for example, current
            // [a, b] with a sent leaves [b].
            val acknowledgedContent = finishedEdit?.first.orEmpty()
            val acknowledgedAttachments = finishedEdit?.second
                ?: current.attachments.filterNot { attachment ->
                    sentAttachments.any { sent -> sent.id == attachment.id }
                }
            // Any copy of the message with the server's id is removed before merging, so the
            // confirmed version replaces it.
            current.copy(
                isSending = false,
                composerText = when {
                    // After an edit, the composer gets back the saved draft text, or empty text if
                    // none was saved.
                    messageFinishedEdit -> acknowledgedContent
                    state.editingMessageId == null &&
                        current.composerText == state.composerText -> ""

                    else -> current.composerText
                },
                editingMessageId = current.editingMessageId
                    .takeUnless { current.editingMessageId == state.editingMessageId },
                editingMessageContent = current.editingMessageContent
                    .takeUnless { current.editingMessageId == state.editingMessageId },
                editingMessageAttachments = current.editingMessageAttachments
                    .takeUnless { current.editingMessageId == state.editingMessageId },
                replyTarget = current.replyTarget.takeUnless { current.replyTarget == state.replyTarget },
                attachments = acknowledgedAttachments,
                messages = mergeTimeline(
                    current.messages.filterNot { message -> message.id == sentMessage.id },
                    listOf(sentMessage),
                ),
            )
        }
    }

    result.exceptionOrNull()?.let { throwable ->
        if (throwable is CancellationException) throw throwable
        // A stale session drops the error, so it is not shown after the login has changed.
        if (sessionAtStart != sessionGeneration || token != sessionStore.readToken()) return@let
        // On failure no draft is touched; if the channel is no longer selected, a feedback notice
        // is shown instead of channelError.
        _uiState.update { current ->
            val selected = current.selectedChannelId == channelId
            current.copy(
                isSending = false,
                channelError = if (selected) throwable.userFacingMessage() else current.channelError,
                updateFeedbackMessage = if (selected) current.updateFeedbackMessage else l10n(
                    "Не удалось отправить сообщение в предыдущий канал. Черновик сохранён.",
                ),
            )
        }
    }
}
