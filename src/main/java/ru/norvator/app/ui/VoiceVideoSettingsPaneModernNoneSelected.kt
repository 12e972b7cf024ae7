/*
 * Selection callback that stores the l10n result for a fixed text in the noise-suppression state
 * each time it is called.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernNoneSelected(
    private val noiseSuppression: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noiseSuppression.value = l10n("Пусто")
    }
}
