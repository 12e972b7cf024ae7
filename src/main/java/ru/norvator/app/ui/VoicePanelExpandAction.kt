/*
 * Zero-argument action that always calls onSetVoicePanelExpanded with true.
 */
package ru.norvator.app.ui

private class VoicePanelExpandAction(private val onSetVoicePanelExpanded: (Boolean) -> Unit) : Function0<Unit> {
    override fun invoke() {
        this.onSetVoicePanelExpanded.invoke(true)
    }
}
