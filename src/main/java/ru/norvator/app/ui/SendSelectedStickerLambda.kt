/*
 * Sends the chosen sticker to a channel and folds the resulting message into the view model's UI
 * state. Stickers that are not external use the sticker endpoint. External ones are posted as
 * media, fall back to a text share link on a 403, and then get a best-effort share registration.
 * On success the author is merged, the selection and reply target are cleared, and the message is
 * appended if that channel is still selected; any failure sets expressionError.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.update
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.core.NorvaTorGuildSticker

internal class SendSelectedStickerLambda(
  private val sticker: NorvaTorGuildSticker,
  private val viewModel: NorvaTorViewModel,
  private val token: String,
  private val channelId: String,
  private val state: NorvaTorUiState,
  private val currentUserId: String,
) {
    suspend fun send() {
            runCatching {
                if (!sticker.isExternal) viewModel.api.sendStickerMessage(token, channelId, sticker.id, state.replyTarget, currentUserId)
                else {
                    val message = try {
                        // Video is detected from the URL with its query stripped, so "a.mp4?x=1"
                        // counts as video, and missing dimensions default to 320 by 320.
                        viewModel.api.sendExpressionMediaMessage(
                            token,
                            channelId,
                            sticker.url,
                            sticker.shareUrl ?: "",
                            sticker.url.substringBefore('?').endsWith(".mp4", ignoreCase = true),
                            sticker.width ?: 320,
                            sticker.height ?: 320,
                            state.replyTarget,
                            currentUserId,
                        )
                    } catch (e: NorvaTorApiException) {
                        // When media messages are forbidden, fall back to posting the share link as text.
                        if (e.statusCode != 403) throw e
                        viewModel.api.sendMessage(token, channelId, sticker.shareUrl ?: "", state.replyTarget, currentUserId)
                    }
                    // Registering the share is best-effort; its failure does not fail the send.
                    sticker.tenorId?.let { tenorId ->
                        runCatching { viewModel.api.registerGifShare(token, tenorId, state.expressionSearchQuery.trim()) }
                    }
                    // The media or fallback message is the block's result, so the share
                    // registration's outcome never replaces it.
                    message
                }
            }
                .onSuccess { message ->
                    viewModel.mergeKnownUsers(listOf(message.author))
                    // The state is left untouched if the user switched channels meanwhile, and the
                    // id check keeps a message that already arrived another way from being listed
                    // twice.
                    viewModel._uiState.update { current ->
                        if (current.selectedChannelId == channelId) {
                            current.copy(
                                selectedSticker = null,
                                replyTarget = null,
                                emojiPickerVisible = false,
                                messages = if (current.messages.any { it.id == message.id }) current.messages else current.messages + message,
                            )
                        } else current
                    }
                }.onFailure { e -> viewModel._uiState.update { it.copy(expressionError = e.userFacingMessage()) } }
    }
}
