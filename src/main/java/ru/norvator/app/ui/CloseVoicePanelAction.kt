/*
 * Adapts the voice panel expansion callback into a no-argument action that always passes false.
 */
package ru.norvator.app.ui

internal class CloseVoicePanelAction(private val onSetVoicePanelExpanded: (Boolean) -> Unit) : () -> Unit {
    override operator fun invoke() {
        onSetVoicePanelExpanded(false)
    }
}
