/*
 * Callback that sets the shared chat-visibility flag to true; repeated calls change nothing.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ChatVisibleOpener(private val chatVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chatVisible.value = true
    }
}
