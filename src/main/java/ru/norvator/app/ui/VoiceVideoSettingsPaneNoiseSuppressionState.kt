/*
 * Creates a new noise-suppression state on each call, starting at the raw literal rather than an
 * l10n result.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceVideoSettingsPaneNoiseSuppressionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Krisp")
}
