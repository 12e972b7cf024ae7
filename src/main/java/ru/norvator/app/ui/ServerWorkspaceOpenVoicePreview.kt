/*
 * Calls onNavigate with the voice preview screen and changes no app state.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ServerWorkspaceOpenVoicePreview(
    private val onNavigate: (DiscoruScreen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(DiscoruScreen.VoicePreview)
    }
}
