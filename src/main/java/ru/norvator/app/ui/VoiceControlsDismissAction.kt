/*
 * Hides the voice controls sheet by passing false to its visibility callback.
 */
package ru.norvator.app.ui

private class VoiceControlsDismissAction(
    private val onSetVoiceControlsSheetVisible: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetVoiceControlsSheetVisible(false)
    }
}
