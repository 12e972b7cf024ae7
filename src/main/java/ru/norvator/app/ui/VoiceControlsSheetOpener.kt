/*
 * Adapts a Boolean visibility setter into a no-argument action that shows the sheet.
 */
package ru.norvator.app.ui

internal class VoiceControlsSheetOpener(
    private val onSetVoiceControlsSheetVisible: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() = onSetVoiceControlsSheetVisible(true)
}
