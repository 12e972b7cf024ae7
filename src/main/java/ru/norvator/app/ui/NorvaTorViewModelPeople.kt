package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.blockUser
import ru.norvator.app.core.removeRelationship

suspend fun NorvaTorViewModel.refreshRelationships(token: String) {
    val relationships = api.fetchRelationships(token)
    _uiState.update { it.copy(relationships = relationships) }
}

/** Reloads the relationships in the background; a failure shows as the relationship error. */
fun NorvaTorViewModel.refreshRelationships() {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching { refreshRelationships(token) }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(relationshipError = it.userFacingMessage()) }
        }
    }
}

/**
 * Puts a direct or group conversation into the list (replacing the old copy) and, with select,
 * opens it.
 */
fun NorvaTorViewModel.applyPrivateChannel(channel: NorvaTorChannel, select: Boolean) {
    _uiState.update { state ->
        val index = state.dmChannels.indexOfFirst { it.id == channel.id }
        state.copy(dmChannels = if (index < 0) listOf(channel) + state.dmChannels else state.dmChannels.toMutableList().also { it[index] = channel })
    }
    if (select) openDmConversation(channel.id)
}

/** Drops a conversation the user left; if it was open, the conversation closes. */
fun NorvaTorViewModel.handlePrivateChannelLeft(channelId: String) {
    _uiState.update { state ->
        val open = state.selectedChannelId == channelId
        state.copy(
            dmChannels = state.dmChannels.filterNot { it.id == channelId },
            selectedChannelId = if (open) null else state.selectedChannelId,
            messages = if (open) emptyList() else state.messages,
            dmConversationOpen = state.dmConversationOpen && !open,
        )
    }
}

/** Opens (creating it if needed) the direct conversation with a friend. */
fun NorvaTorViewModel.openFriendChat(userId: String) {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching { api.createPrivateChannel(token, userId) }
            .onSuccess { applyPrivateChannel(it, true) }
            .onFailure {
                if (it is CancellationException) throw it
                _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
            }
    }
}

fun NorvaTorViewModel.showAddFriendDialog() {
    _uiState.update { it.copy(addFriendDialogVisible = true, addFriendInput = "", relationshipError = null) }
}

fun NorvaTorViewModel.updateAddFriendInput(input: String) {
    _uiState.update { it.copy(addFriendInput = input, relationshipError = null) }
}

fun NorvaTorViewModel.submitAddFriendRequest() {
    val token = sessionStore.readToken() ?: return
    val input = _uiState.value.addFriendInput.trim()
    viewModelScope.launch { SubmitAddFriendRequestLambda(input, this@submitAddFriendRequest, token).submit() }
}

fun NorvaTorViewModel.dismissAddFriendDialog() {
    _uiState.update { it.copy(addFriendDialogVisible = false, addFriendInput = "", relationshipError = null) }
}

fun NorvaTorViewModel.acceptFriendRequest(userId: String) = updateRelationship(userId, "accept")

/**
 * Runs one relationship action ("accept", "send", "remove" — also decline and cancel —, "block",
 * "unblock") for a user, then reloads the relationships. The user is busy meanwhile.
 */
fun NorvaTorViewModel.updateRelationship(userId: String, action: String) {
    val token = sessionStore.readToken() ?: return
    _uiState.update { it.copy(relationshipBusyUserId = userId, relationshipError = null) }
    viewModelScope.launch {
        runCatching {
            when (action) {
                "accept" -> api.acceptFriendRequest(token, userId)
                "send" -> api.sendFriendRequest(token, userId)
                "block" -> api.blockUser(token, userId)
                else -> api.removeRelationship(token, userId)
            }
            refreshRelationships(token)
        }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(relationshipError = it.userFacingMessage()) }
        }
        _uiState.update { it.copy(relationshipBusyUserId = null) }
    }
}
