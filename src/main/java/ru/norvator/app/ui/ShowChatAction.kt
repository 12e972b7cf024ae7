/*
 * Callback that sets its state to true; it never sets it back to false.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class ShowChatAction(
    private val chatVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        chatVisible.value = true
    }
}
