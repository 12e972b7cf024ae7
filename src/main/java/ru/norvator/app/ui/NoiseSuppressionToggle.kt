/*
 * Turns an on/off switch value into a noise suppression mode and passes it to onSetMode.
 */
package ru.norvator.app.ui

import ru.norvator.app.runtime.NoiseSuppressionMode

/** Меняет уровень подавления шума при переключении тумблера. */
internal class NoiseSuppressionToggle(
    private val onSetMode: (NoiseSuppressionMode) -> Unit,
    private val engineAvailable: Boolean,
    private val currentMode: NoiseSuppressionMode,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // When the engine is unavailable, the current mode is sent back unchanged. Switching on
        // from Off gives Auto, while any other current mode is kept. Switching off always gives
        // Off.
        val nextMode = when {
            !engineAvailable -> currentMode
            enabled -> currentMode.takeUnless { it == NoiseSuppressionMode.Off } ?: NoiseSuppressionMode.Auto
            else -> NoiseSuppressionMode.Off
        }
        onSetMode(nextMode)
    }
}
