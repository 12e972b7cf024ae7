/*
 * Built like the none-selected callback, but passes a different fixed text through l10n before
 * storing it.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernStandardSelected(
    private val noiseSuppression: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noiseSuppression.value = l10n("Стандартное")
    }
}
