/*
 * Selection callback that stores the chosen noise suppression mode's name in the given Compose
 * MutableState, so composables reading that state recompose with it.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.runtime.NoiseSuppressionMode

private class NoiseSuppressionModeSelection40(
    private val noiseSuppressionModeName: MutableState<String>
) : (NoiseSuppressionMode) -> Unit {
    override fun invoke(it: NoiseSuppressionMode) {
        noiseSuppressionModeName.value = it.name
    }
}
