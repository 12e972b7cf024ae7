/*
 * Callback that stores every Boolean it is given in the ducking state passed at construction.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernDuckingChanged(
    private val ducking: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        ducking.value = value
    }
}
