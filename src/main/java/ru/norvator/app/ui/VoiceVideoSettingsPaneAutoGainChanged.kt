/*
 * Callback that copies each Boolean it receives into the auto-gain state it was built with.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneAutoGainChanged(
    private val autoGain: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoGain.value = value
    }
}
