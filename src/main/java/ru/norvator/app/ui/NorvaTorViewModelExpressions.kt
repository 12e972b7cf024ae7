package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorGuildSticker
import ru.norvator.app.core.NorvaTorTenorGif
import ru.norvator.app.core.NorvaTorUser

// The expression picker's members: its visibility, tab and search, and sending a GIF or sticker.

fun NorvaTorViewModel.toggleEmojiPicker(show: Boolean) {
    _uiState.update { it.copy(emojiPickerVisible = show, expressionError = null) }
    if (show) loadExpressions()
}

fun NorvaTorViewModel.setExpressionTab(tab: NorvaTorExpressionTab) {
    _uiState.update { it.copy(expressionTab = tab, expressionError = null) }
    loadExpressions()
}

fun NorvaTorViewModel.updateExpressionSearchQuery(query: String) {
    _uiState.update { it.copy(expressionSearchQuery = query) }
    loadExpressions()
}

/**
 * Loads the open tab's GIFs (featured, or the search's) or stickers (the open server's that match,
 * then the featured or searched ones); a result for another tab or query than the current is dropped.
 */
private fun NorvaTorViewModel.loadExpressions() {
    val state = _uiState.value
    val tab = state.expressionTab
    if (tab == NorvaTorExpressionTab.Emoji) return
    val token = sessionStore.readToken() ?: return
    val query = state.expressionSearchQuery.trim()
    val guildId = state.selectedGuildId
    _uiState.update { it.copy(expressionLoading = true, expressionError = null) }
    viewModelScope.launch {
        val result = runCatching {
            if (tab == NorvaTorExpressionTab.Gif) {
                ExpressionLoadResult(gifs = if (query.isEmpty()) api.fetchFeaturedGifs().gifs else api.searchGifs(query))
            } else {
                val own = guildId?.let { api.fetchGuildStickers(token, it) }.orEmpty().filter { sticker ->
                    query.isEmpty() || sticker.name.contains(query, ignoreCase = true) || sticker.tags.any { it.contains(query, ignoreCase = true) }
                }
                ExpressionLoadResult(stickers = own + if (query.isEmpty()) api.fetchFeaturedStickers(token) else api.searchStickers(token, query))
            }
        }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        _uiState.update { current ->
            if (current.expressionTab != tab || current.expressionSearchQuery.trim() != query) return@update current
            val loaded = result.getOrNull()
            current.copy(
                expressionLoading = false,
                expressionError = result.exceptionOrNull()?.userFacingMessage(),
                expressionGifs = if (tab == NorvaTorExpressionTab.Gif) loaded?.gifs.orEmpty() else current.expressionGifs,
                expressionStickers = if (tab == NorvaTorExpressionTab.Stickers) loaded?.stickers.orEmpty() else current.expressionStickers,
            )
        }
    }
}

fun NorvaTorViewModel.sendSelectedSticker(sticker: NorvaTorGuildSticker) {
    val state = _uiState.value
    val token = sessionStore.readToken() ?: return
    val channelId = state.selectedChannelId ?: return
    val userId = state.currentUser?.id ?: return
    _uiState.update { it.copy(selectedSticker = sticker, expressionError = null) }
    viewModelScope.launch { SendSelectedStickerLambda(sticker, this@sendSelectedSticker, token, channelId, state, userId).send() }
}

/**
 * A GIF goes out as the external sticker the catalogue's sticker form of it is (parseTenorSticker):
 * a media embed of its file, with its page as the source, and its share registered.
 */
fun NorvaTorViewModel.sendSelectedGif(gif: NorvaTorTenorGif) {
    sendSelectedSticker(
        NorvaTorGuildSticker(
            id = "tenor:${gif.id}",
            guildId = "tenor",
            name = gif.title,
            description = gif.title,
            tags = gif.searchTerms,
            formatType = 4,
            url = gif.src.ifBlank { gif.proxySrc.ifBlank { gif.url } },
            shareUrl = gif.url,
            tenorId = gif.id,
            width = gif.width,
            height = gif.height,
        ),
    )
}

/** Users seen in messages and members, by id, for names and mentions. */
fun NorvaTorViewModel.mergeKnownUsers(users: List<NorvaTorUser>) {
    if (users.isEmpty()) return
    _uiState.update { it.copy(knownUsers = it.knownUsers + users.associateBy { user -> user.id }) }
}
