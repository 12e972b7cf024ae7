/*
 * Toggle callback that writes each Boolean it receives straight into its auto-gain state, so
 * Compose readers of that state see the new value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernAutoGainChanged(
    private val autoGain: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoGain.value = value
    }
}
