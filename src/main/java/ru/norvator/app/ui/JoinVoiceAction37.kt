/*
 * Zero-argument callback that asks the shared app state to join voice.
 */
package ru.norvator.app.ui

private class JoinVoiceAction37(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.joinVoice()
    }
}
