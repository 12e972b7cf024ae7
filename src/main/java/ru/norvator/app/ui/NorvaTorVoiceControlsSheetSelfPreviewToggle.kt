/*
 * Wraps onToggleSelfPreview as a Boolean handler that ignores the value it receives.
 */
package ru.norvator.app.ui

private class NorvaTorVoiceControlsSheetSelfPreviewToggle(
    private val onToggleSelfPreview: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(
        it: Boolean,
    ) {
        onToggleSelfPreview()
    }
}
