package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The channel explorer's members: search, pins, media, files, links and members of the open channel.

/**
 * Loads the first page of the explorer's section for the open channel, or with append the next one.
 */
fun NorvaTorViewModel.loadExplorer(append: Boolean = false) {
    val state = _uiState.value
    val channel = (state.guildChannels + state.dmChannels).firstOrNull { it.id == state.selectedChannelId } ?: return
    val token = sessionStore.readToken() ?: return
    // Another channel starts over in the same section.
    val current = state.explorer.takeIf { it.channelId == channel.id }
        ?: NorvaTorExplorerState(channelId = channel.id, section = state.explorer.section)
    if (append && (!current.hasMore || current.loading)) return
    val request = ++explorerRequest
    val session = sessionGeneration
    val page = if (append) current.page + 1 else 1
    _uiState.update {
        it.copy(explorer = current.copy(loading = true, indexing = false, error = null, messages = if (append) current.messages else emptyList()))
    }
    viewModelScope.launch {
        loadExplorerPage(current, channel, state, token, append, request, session, page) { r, s, t ->
            r == explorerRequest && s == sessionGeneration && t == sessionStore.readToken()
        }
    }
}

fun NorvaTorViewModel.selectExplorerSection(section: NorvaTorExplorerSection) {
    _uiState.update { it.copy(explorer = it.explorer.copy(section = section, messages = emptyList(), members = emptyList(), hasMore = false)) }
    loadExplorer()
}

fun NorvaTorViewModel.updateExplorerQuery(query: String) {
    _uiState.update { it.copy(explorer = it.explorer.copy(query = query)) }
}

fun NorvaTorViewModel.setExplorerGuildScope(wholeGuild: Boolean) {
    _uiState.update { it.copy(explorer = it.explorer.copy(wholeGuild = wholeGuild)) }
    loadExplorer()
}

fun NorvaTorViewModel.setExplorerMediaKind(kind: String) {
    _uiState.update { it.copy(explorer = it.explorer.copy(mediaKind = kind)) }
    loadExplorer()
}

fun NorvaTorViewModel.openExplorerMember(userId: String) {
    openFriendProfile(userId)
}
