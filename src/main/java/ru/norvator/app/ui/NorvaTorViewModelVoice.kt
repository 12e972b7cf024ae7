package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Declines the ringing call in the app: the dialog closes, with a refused answer's message, and the caller's ringing stops. */
internal fun NorvaTorViewModel.declineIncomingCall() {
    val channelId = _uiState.value.incomingCallChannelId ?: return
    _uiState.update { it.copy(incomingCallChannelId = null, updateFeedbackMessage = null) }
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch { runCatching { api.stopRingingChannelCall(token, channelId) } }
}
