/*
 * Adapts a no-argument callback into a Boolean change handler, discarding the value.
 */
package ru.norvator.app.ui

internal class NorvaTorVoiceControlsSheetDeafenToggle(
    private val onDeafen: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(
        it: Boolean,
    ) {
        onDeafen()
    }
}
