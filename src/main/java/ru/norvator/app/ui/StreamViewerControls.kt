/*
 * Lays out three voice-control buttons for a stream viewer inside a FlowRow: chat and share get
 * do-nothing callbacks, and only close is marked active and runs the supplied onClose.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

private class StreamViewerControls(
    private val onClose: () -> Unit,
) {
    @Composable
    @OptIn(ExperimentalLayoutApi::class)
    operator fun FlowRowScope.invoke() {
        VoiceControlButton("chat", onClick = StreamViewerChatClick)
        VoiceControlButton("share", onClick = StreamViewerShareClick)
        VoiceControlButton("close", active = true, onClick = onClose)
    }
}
