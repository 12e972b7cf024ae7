/*
 * Each call creates a separate echo-cancellation state that starts at true and is never cached
 * here.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneEchoCancellationState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
