/*
 * Callback that assigns each Boolean it receives to the self-video state it wraps, so readers see
 * the new value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneShowSelfVideoChanged(
    private val showSelfVideo: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showSelfVideo.value = value
    }
}
