/*
 * Callback that writes each Boolean it receives into the echo-cancellation state it holds,
 * replacing the previous value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernEchoCancellationChanged(
    private val echoCancellation: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        echoCancellation.value = value
    }
}
