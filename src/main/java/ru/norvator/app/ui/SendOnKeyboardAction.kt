/*
 * Adapts a no-argument send callback to a keyboard action and ignores the action scope.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.text.KeyboardActionScope

internal class SendOnKeyboardAction(
    private val onSend: () -> Unit,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        onSend()
    }
}
