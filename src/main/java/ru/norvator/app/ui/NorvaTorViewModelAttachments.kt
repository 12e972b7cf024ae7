/*
 * Extends NorvaTorViewModel with the composer's attachments and voice messages. Every function
 * writes through _uiState.update. attachmentDrafts keeps staged files per channel id, and the
 * on-screen attachments list is changed only when that channel is still the open one. Imports,
 * share adoption and voice sends run in viewModelScope. Their failures become channelError, while
 * a CancellationException is thrown again so cancellation is never shown as an error.
 * sendVoiceRecording also checks sessionGeneration so a result that lands after the session
 * changed is dropped.
 */
package ru.norvator.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorAttachments
import ru.norvator.app.core.NorvaTorIncomingShare
import ru.norvator.app.core.NorvaTorPendingAttachment
import ru.norvator.app.data.MainTab

// The composer's attachments (the sheet, the import, a share from another app) and voice messages.

fun NorvaTorViewModel.toggleAttachmentSheet(show: Boolean) {
    _uiState.update { it.copy(attachmentSheetVisible = show) }
}

/**
 * Copies the picked files into the app's cache and stages them on the open channel's composer, up
 * to NorvaTorAttachments.MAX_COUNT, each within the server's size limit.
 */
fun NorvaTorViewModel.importAttachments(uris: List<Uri>) {
    // The snapshot fixes the target channel and the already-staged count before the coroutine
    // starts.
    val state = _uiState.value
    val channelId = state.selectedChannelId ?: return
    // An empty pick returns before the sheet closes or the importing flag is set.
    if (uris.isEmpty()) return
    _uiState.update { it.copy(attachmentSheetVisible = false, importingAttachments = true, channelError = null) }
    viewModelScope.launch {
        val imported = mutableListOf<NorvaTorPendingAttachment>()
        // The first failing file ends the loop, but files imported before it are already in
        // imported and still get staged.
        val result = runCatching {
            // The limit is fetched in megabytes and turned into bytes: 25 becomes 25 × 1024 × 1024
            // = 26214400.
            val maxBytes = api.bootstrap().attachmentMaxSizeMb * 1024L * 1024L
            // Only the free slots are taken. With three slots left, five picked URIs import only
            // the first three, and a negative remainder is clamped to zero.
            uris.take((NorvaTorAttachments.MAX_COUNT - state.attachments.size).coerceAtLeast(0)).forEach { uri ->
                imported += NorvaTorAttachments.import(getApplication<Application>(), uri, maxBytes)
            }
        }
        // Cancellation is thrown again before staging, so a cancelled import stages nothing.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        stageAttachments(channelId, imported)
        // A new error replaces channelError, and a successful import keeps the error that was
        // already there.
        _uiState.update { it.copy(importingAttachments = false, channelError = result.exceptionOrNull()?.userFacingMessage() ?: it.channelError) }
    }
}

private fun NorvaTorViewModel.stageAttachments(channelId: String, files: List<NorvaTorPendingAttachment>) {
    // The draft map grows even if the user switched channels meanwhile, so the files show up when
    // that channel is opened again.
    attachmentDrafts[channelId] = attachmentDrafts[channelId].orEmpty() + files
    _uiState.update { if (it.selectedChannelId == channelId) it.copy(attachments = it.attachments + files) else it }
}

fun NorvaTorViewModel.removeAttachment(id: String) {
    val channelId = _uiState.value.selectedChannelId ?: return
    // The cached file is deleted first and then dropped from both the draft map and the composer.
    attachmentDrafts[channelId]?.firstOrNull { it.id == id }?.file?.delete()
    attachmentDrafts[channelId] = attachmentDrafts[channelId].orEmpty().filterNot { it.id == id }
    _uiState.update { state -> state.copy(attachments = state.attachments.filterNot { it.id == id }) }
}

/**
 * Takes the shared draft that NorvaTorIncomingShare.prepare bound to a channel: opens that channel
 * with the draft's text in the composer and its files staged; sending is the user's.
 */
fun NorvaTorViewModel.adoptIncomingShare() {
    val context = getApplication<Application>()
    // The shared draft, its prepared channel, a session token and a true canAdopt are all
    // required, and any one missing leaves the share untouched.
    val draft = NorvaTorIncomingShare.draft.value ?: return
    val channelId = NorvaTorIncomingShare.preparedChannelId ?: return
    val token = sessionStore.readToken() ?: return
    if (!NorvaTorIncomingShare.canAdopt(context, draft.id)) return
    // consume runs before the channel fetch starts, whatever the fetch returns.
    NorvaTorIncomingShare.consume(draft.id)
    viewModelScope.launch {
        runCatching { api.fetchChannel(token, channelId) }.onSuccess { channel ->
            val guildId = channel.guildId
            // A channel without a guild opens as a direct conversation. Otherwise the Servers tab
            // is selected, the DM view is closed, and the guild opens on that channel.
            if (guildId == null) {
                openDmConversation(channel.id)
            } else {
                _uiState.update { it.copy(selectedTab = MainTab.Servers, dmConversationOpen = false) }
                selectGuild(guildId, channel.id)
            }
            // Adopting replaces the channel's draft files and the composer text rather than adding
            // to them.
            attachmentDrafts[channel.id] = draft.files
            _uiState.update { it.copy(composerText = draft.text, attachments = draft.files) }
        }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

fun NorvaTorViewModel.startVoiceRecording() {
    viewModelScope.launch {
        runCatching { voiceRecorder.start() }.onFailure {
            if (it is CancellationException) throw it
            _uiState.update { state -> state.copy(channelError = it.userFacingMessage()) }
        }
    }
}

/**
 * Locking is a direct call with no coroutine or error handling.
 */
fun NorvaTorViewModel.lockVoiceRecording() = voiceRecorder.lock()

fun NorvaTorViewModel.cancelVoiceRecording() {
    viewModelScope.launch { voiceRecorder.cancel() }
}

/**
 * Stops the recording and sends it to the open channel as a voice message; a recording too short
 * to keep gives no draft and sends nothing.
 */
fun NorvaTorViewModel.sendVoiceRecording() {
    val state = _uiState.value
    val token = sessionStore.readToken() ?: return
    val channelId = state.selectedChannelId ?: return
    val userId = state.currentUser?.id ?: return
    // The session generation is captured so a send that finishes after a session change cannot
    // write into the new session's state.
    val session = sessionGeneration
    viewModelScope.launch {
        // A null draft, such as a recording too short to keep, ends here without a request.
        val draft = voiceRecorder.send() ?: return@launch
        val result = runCatching { api.sendVoiceMessage(token, channelId, draft, userId) }
        // The temporary recording file is deleted whether the send worked or failed.
        draft.file.delete()
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (session != sessionGeneration) return@launch
        _uiState.update { current ->
            if (current.selectedChannelId != channelId) return@update current
            // Any copy of the sent message with the same id is removed before merging, so the
            // timeline holds it once.
            val sent = result.getOrNull()
            current.copy(
                messages = sent?.let { mergeTimeline(current.messages.filterNot { m -> m.id == it.id }, listOf(it)) } ?: current.messages,
                channelError = result.exceptionOrNull()?.userFacingMessage() ?: current.channelError,
            )
        }
    }
}
