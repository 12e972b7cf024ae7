package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.data.MainTab
import ru.norvator.app.push.NorvaTorPushDelivery

/**
 * Switching back to Servers with no server open reopens the last one, with its last channel.
 */
fun NorvaTorViewModel.selectMainTab(tab: MainTab) {
    val state = _uiState.value
    _uiState.update { it.copy(selectedTab = tab) }
    val lastGuildId = state.lastSelectedGuildId
    if (tab == MainTab.Servers && state.selectedGuildId == null && lastGuildId != null) {
        selectGuild(lastGuildId, state.lastSelectedGuildChannelId)
    }
}

/**
 * Opens one direct conversation on the Messages tab. The open server is kept as the last one, so
 * the Servers tab can return to it.
 */
fun NorvaTorViewModel.openDmConversation(channelId: String) {
    _uiState.update {
        it.copy(
            selectedTab = MainTab.Messages,
            dmConversationOpen = true,
            lastSelectedGuildId = it.selectedGuildId ?: it.lastSelectedGuildId,
            lastSelectedGuildChannelId = if (it.selectedGuildId != null) it.selectedChannelId else it.lastSelectedGuildChannelId,
            selectedGuildId = null,
            guildChannels = emptyList(),
        )
    }
    selectChannel(channelId)
}

fun NorvaTorViewModel.closeDmConversation() {
    _uiState.update { it.copy(dmConversationOpen = false) }
}

fun NorvaTorViewModel.toggleDetails(visible: Boolean) {
    _uiState.update { it.copy(detailsVisible = visible) }
}

fun NorvaTorViewModel.openSettings() {
    _uiState.update { it.copy(route = HomeRoute.Settings, selectedPane = HomePane.Settings) }
}

/**
 * Closes the settings or voice sub-pane and returns to the conversation.
 */
fun NorvaTorViewModel.closeSubpane() {
    _uiState.update { it.copy(route = HomeRoute.Root, selectedPane = HomePane.Chat) }
}

fun NorvaTorViewModel.clearChannelError() {
    _uiState.update { it.copy(channelError = null) }
}

fun NorvaTorViewModel.setAppVisible(visible: Boolean) {
    NorvaTorPushDelivery.appVisible = visible
    _uiState.update { it.copy(appVisible = visible) }
}

/**
 * Reloads the server list and the given server's channels. The open channel stays open while it
 * still exists; otherwise the first text channel is opened.
 */
fun NorvaTorViewModel.refreshHomeStructure(guildId: String) {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching {
            val guilds = api.fetchGuilds(token)
            _uiState.update { it.copy(guilds = guilds) }
            if (_uiState.value.selectedGuildId != guildId) return@launch
            val channels = api.fetchGuildChannels(token, guildId)
            val selectedId = _uiState.value.selectedChannelId
            _uiState.update { it.copy(guildChannels = channels) }
            if (channels.none { it.id == selectedId }) {
                val first = channels.firstOrNull { it.isTextBased && !it.isCategory } ?: channels.firstOrNull()
                if (first != null) selectChannel(first.id) else _uiState.update { it.copy(selectedChannelId = null, messages = emptyList()) }
            }
        }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

/**
 * Opens the channel a message was posted in: a direct conversation on Messages, a server channel
 * on Servers.
 */
fun NorvaTorViewModel.openMessageInChannel(message: NorvaTorMessage) {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching {
            val channel = api.fetchChannel(token, message.channelId)
            val guildId = channel.guildId
            if (guildId == null) {
                openDmConversation(channel.id)
            } else {
                _uiState.update { it.copy(selectedTab = MainTab.Servers, dmConversationOpen = false) }
                selectGuild(guildId, channel.id)
            }
        }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

/**
 * Acknowledges the channel's newest message, which clears its unread mark.
 */
fun NorvaTorViewModel.markChannelRead(channel: NorvaTorChannel, userId: String?) {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching {
            val state = _uiState.value
            val lastId = if (state.selectedChannelId == channel.id && state.messages.isNotEmpty()) {
                state.messages.last().id
            } else {
                api.fetchMessages(token, channel.id, userId.orEmpty(), limit = 1).lastOrNull()?.id
            }
            if (lastId != null) api.acknowledgeMessage(token, channel.id, lastId)
            _uiState.update { it.copy(unreadChannels = it.unreadChannels - channel.id) }
        }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

/**
 * Stops the group call's ringing for everyone still being rung.
 */
fun NorvaTorViewModel.dismissPrompts(channel: NorvaTorChannel) {
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        runCatching { api.stopRingingChannelCall(token, channel.id) }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

/**
 * Shows the channel's member list in the details panel.
 */
fun NorvaTorViewModel.openMembers(guildId: String) {
    _uiState.update {
        it.copy(detailsVisible = true, explorer = it.explorer.copy(section = NorvaTorExplorerSection.Members))
    }
    loadExplorer()
}
