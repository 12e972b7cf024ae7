/*
 * Returns a new MutableState holding true on every call, so two callers never share one.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneAutoGainState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
