/*
 * Closes the emoji picker by passing false to its toggle callback.
 */
package ru.norvator.app.ui

internal class EmojiPickerDismissAction(
    private val onToggleEmojiPicker: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onToggleEmojiPicker(false)
    }
}
