/*
 * Each call returns a new MutableState for the self-video setting, set to true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneShowSelfVideoState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
