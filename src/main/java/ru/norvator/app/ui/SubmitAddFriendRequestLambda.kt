/*
 * Sends a friend request from raw dialog text, treating it as a numeric user ID or a name#tag
 * pair, and then reloads relationships. Success empties and closes the dialog with a confirmation,
 * while any failure sets relationshipError.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.update

internal class SubmitAddFriendRequestLambda(
  private val rawInput: String,
  private val viewModel: NorvaTorViewModel,
  private val token: String,
) {
    suspend fun submit() {
            runCatching {
                // The limit of 2 keeps later '#' signs in the tag part, so "a#b#c" splits into "a"
                // and "b#c".
                val parts = rawInput.split('#', limit = 2)
                // A purely numeric input is a user ID, anything else must be a name#tag pair.
                when {
                    rawInput.isNotEmpty() && rawInput.all { it.isDigit() } -> viewModel.api.sendFriendRequest(token, rawInput)
                    parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank() -> {
                        viewModel.api.sendFriendRequestByTag(token, parts[0], parts[1])
                    }
                    else -> throw IllegalArgumentException(l10n("Введите NorvaTorTag в формате name#1234 или числовой ID."))
                }
                // This runs only after the request succeeded, yet if the refresh throws, the whole
                // submit is reported as failed.
                viewModel.refreshRelationships(token)
            }.onSuccess {
                viewModel._uiState.update {
                    it.copy(
                        addFriendInput = "",
                        addFriendDialogVisible = false,
                        addFriendMessage = l10n("Запрос дружбы отправлен."),
                        relationshipError = null,
                    )
                }
            }.onFailure { error ->
                viewModel._uiState.update {
                    it.copy(
                        relationshipError = error.userFacingMessage(),
                    )
                }
            }
    }
}
