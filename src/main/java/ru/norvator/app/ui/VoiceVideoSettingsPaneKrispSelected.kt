/*
 * No-argument callback that sets the shared noise-suppression state to the same literal its
 * factory starts from.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceVideoSettingsPaneKrispSelected(
    private val noiseSuppression: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noiseSuppression.value = "Krisp"
    }
}
