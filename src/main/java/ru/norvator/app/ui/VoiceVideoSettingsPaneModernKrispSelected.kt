/*
 * Selection callback that sets the noise-suppression state to the literal its matching factory
 * also uses as the initial value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneModernKrispSelected(
    private val noiseSuppression: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noiseSuppression.value = "Krisp"
    }
}
