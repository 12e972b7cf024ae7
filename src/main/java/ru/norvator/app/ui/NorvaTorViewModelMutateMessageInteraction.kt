/*
 * Runs a caller-supplied action on a message, refetches that message, and swaps the fresh copy
 * into both the chat list and the explorer list while clearing its busy flag. Failures surface as
 * status and action errors. In both paths, results are dropped if the session or stored token
 * changed while awaiting.
 */
package ru.norvator.app.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.norvator.app.core.NorvaTorMessage

internal suspend fun NorvaTorViewModel.mutateMessageInteraction(
    token: String,
    message: NorvaTorMessage,
    userId: String,
    session: Long,
    action: suspend (String) -> Unit,
) {
    try {
        action(token)
        val fresh = api.fetchMessage(token, message.channelId, message.id, userId)
        // A newer session generation or a different stored token means this result is stale, so
        // state stays untouched.
        if (session != this.sessionGeneration || token != sessionStore.readToken()) return
        _uiState.update { state ->
            val removedFromPinnedView =
                state.explorer.section == NorvaTorExplorerSection.Pins &&
                    !fresh.pinned &&
                    state.explorer.messages.any { it.id == fresh.id }
            state.copy(
                messages = state.messages.map { if (it.id == message.id) fresh else it },
                explorer = state.explorer.copy(
                    messages = state.explorer.messages
                        .map { if (it.id == message.id) fresh else it }
                        .filterNot { removedFromPinnedView && it.id == fresh.id },
                    total = (state.explorer.total - if (removedFromPinnedView) 1 else 0).coerceAtLeast(0),
                ),
                busyMessageActions = state.busyMessageActions - message.id,
            )
        }
    } catch (exception: Exception) {
        // Cancellation is rethrown so it is not reported as a user-facing error.
        if (exception is CancellationException) throw exception
        if (session != this.sessionGeneration || token != sessionStore.readToken()) return
        _uiState.update {
            it.copy(
                statusMessage = exception.userFacingMessage(),
                messageActionError = exception.userFacingMessage(),
                busyMessageActions = it.busyMessageActions - message.id,
            )
        }
    }
}
