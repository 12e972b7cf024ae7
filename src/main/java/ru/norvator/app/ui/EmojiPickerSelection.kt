/*
 * Sends a picked emoji to one of two places: a reaction on the selected message, or the composer
 * text.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage

internal class EmojiPickerSelection(
    private val selectedMessage: NorvaTorMessage?,
    private val onAddReaction: (String) -> Unit,
    private val onUpdateComposer: (String) -> Unit,
    private val state: NorvaTorUiState,
    private val onToggleEmojiPicker: (Boolean) -> Unit,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // With a message selected, the emoji becomes a reaction and the picker stays open.
        if (selectedMessage != null) {
            onAddReaction(emoji)
        } else {
            // Otherwise the emoji is appended to the current composer text, so "hi" becomes "hi"
            // followed by the emoji, and the picker closes.
            onUpdateComposer(state.composerText + emoji)
            onToggleEmojiPicker(false)
        }
    }
}
