/*
 * Writes the channel straight into selectedChannel instead of calling selectChannel, then
 * navigates to the VoicePreview screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.Channel
import ru.norvator.app.data.DiscoruScreen

internal class ShowVoicePreview(private val state: DiscoruAppState, private val channel: Channel, private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        state.selectedChannel = channel
        onNavigate(DiscoruScreen.VoicePreview)
    }
}
