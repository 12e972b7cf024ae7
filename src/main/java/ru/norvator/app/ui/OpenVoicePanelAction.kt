/*
 * Adapts the voice panel expansion callback into a no-argument action that always passes true.
 */
package ru.norvator.app.ui

internal class OpenVoicePanelAction(private val onSetVoicePanelExpanded: (Boolean) -> Unit) : () -> Unit {
    override operator fun invoke() {
        onSetVoicePanelExpanded(true)
    }
}
