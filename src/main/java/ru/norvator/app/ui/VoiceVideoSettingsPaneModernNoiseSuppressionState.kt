/*
 * Returns a new String state on each call, set to the value that
 * VoiceVideoSettingsPaneModernKrispSelected writes.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneModernNoiseSuppressionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Krisp")
}
