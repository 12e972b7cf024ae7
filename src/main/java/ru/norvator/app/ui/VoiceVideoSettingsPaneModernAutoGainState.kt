/*
 * Each call makes a separate MutableState for the auto-gain switch, set to true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneModernAutoGainState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
