/*
 * Selection callback that replaces the noise-suppression value with the l10n result for a fixed
 * text.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneStandardSelected(
    private val noiseSuppression: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noiseSuppression.value = l10n("Стандартное")
    }
}
