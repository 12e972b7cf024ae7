/*
 * Draws the call's bottom control row of six buttons spread across the full width. The icon and
 * active look of the camera, mic and screen-share buttons are read from the session state, while
 * each tap only calls the matching callback. The bar holds no state of its own, so a toggled
 * button shows its new look only after the caller updates the session and the bar recomposes.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.ui.theme.danger
import ru.norvator.app.ui.theme.lightCard

/* ─── Dock ────────────────────────────────────────────────────────────────── */

@Composable
internal fun CallDockBar(
    session: NorvaTorVoiceSessionState,
    onCamera: () -> Unit,
    onMute: () -> Unit,
    onClose: () -> Unit,
    onOpenControls: () -> Unit,
    onScreenShare: () -> Unit,
    onHangUp: () -> Unit,
) {
    // SpaceBetween places the first and last buttons at the padded edges and spaces the rest
    // evenly between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The camera button is active while self video is on, and its icon switches between the on
        // and off camera glyphs.
        CallDockButton(
            icon = if (session.selfVideo) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
            isActive = session.selfVideo,
            onClick = onCamera,
        )
        // Active here means the mic is live, so isActive is the inverse of selfMuted; for example,
        // selfMuted true shows MicOff drawn as inactive.
        CallDockButton(
            icon = if (session.selfMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            isActive = !session.selfMuted,
            onClick = onMute,
        )
        // This button never shows as active, and its tap goes to onClose.
        CallDockButton(
            icon = Icons.Rounded.ChatBubbleOutline,
            isActive = false,
            onClick = onClose,
        )
        // This button never shows as active; a tap calls onOpenControls.
        CallDockButton(
            icon = Icons.Rounded.GraphicEq,
            isActive = false,
            onClick = onOpenControls,
        )
        // The icon stays the same in both states, and only the active flag follows selfStreaming.
        CallDockButton(
            icon = Icons.Rounded.ScreenShare,
            isActive = session.selfStreaming,
            onClick = onScreenShare,
        )
        // Hang-up is never active and overrides the default colours with the danger tint on a
        // lightCard container.
        CallDockButton(
            icon = Icons.Rounded.CallEnd,
            isActive = false,
            tint = danger,
            containerColor = lightCard,
            onClick = onHangUp,
        )
    }
}
