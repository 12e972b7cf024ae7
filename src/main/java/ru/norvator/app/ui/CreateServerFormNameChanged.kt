/*
 * Text-change callback that writes each new value straight into nameState, so anything reading
 * that state sees the latest text.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class CreateServerFormNameChanged(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
