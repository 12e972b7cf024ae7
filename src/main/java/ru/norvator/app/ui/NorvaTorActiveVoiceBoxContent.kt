/*
 * Fills its box with a top-to-bottom gradient backdrop and hands all 23 inputs, unchanged, to
 * NorvaTorActiveVoiceBoxContentBody inside it. The MutableState arguments are passed as state
 * objects rather than as plain values. That lets the body both read and write the chrome,
 * fullscreen, sheet, invite and chat flags, and any write recomposes whatever reads them.
 * Callbacks are forwarded as given, so all work on the session, renderers and tracks happens in
 * the supplied lambdas, not here.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.ui.theme.accent
import ru.norvator.app.ui.theme.night
import ru.norvator.app.ui.theme.panel

/**
 * The BoxScope receiver means this can only be called from within a Box's content lambda.
 */
@Composable
internal fun BoxScope.NorvaTorActiveVoiceBoxContent(
    title: String,
    activeTile: VoiceGridTile,
    session: NorvaTorVoiceSessionState,
    chromeVisible: MutableState<Boolean>,
    fullscreenTileKey: MutableState<String?>,
    bottomSheetExpanded: MutableState<Boolean>,
    onDeafen: () -> Unit,
    inviteVisible: MutableState<Boolean>,
    onPrepareRenderer: (TextureViewRenderer) -> Unit,
    onAttachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    onDetachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    onStopWatchingStream: () -> Unit,
    isDirectCall: Boolean,
    showSelfPreview: Boolean,
    onCamera: () -> Unit,
    onMute: () -> Unit,
    chatVisible: MutableState<Boolean>,
    onToggleSelfPreview: () -> Unit,
    onOpenOutputSettings: () -> Unit,
    onScreenShare: () -> Unit,
    onHangUp: () -> Unit,
    onWatchStream: (NorvaTorVoiceParticipant) -> Unit,
    onSwitchCamera: () -> Unit,
) {
    // fillMaxSize comes before background so the gradient covers the whole area; its three
    // colours, accent at 65% opacity, night and panel, are spread evenly from top to bottom.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(accent.copy(alpha = 0.65f), night, panel)),
            )
    ) {
        // Arguments are passed by name. Adding or renaming a parameter means updating both this
        // call and the signature above, or the value will not reach the body.
        NorvaTorActiveVoiceBoxContentBody(
            title = title,
            activeTile = activeTile,
            session = session,
            chromeVisible = chromeVisible,
            fullscreenTileKey = fullscreenTileKey,
            bottomSheetExpanded = bottomSheetExpanded,
            onDeafen = onDeafen,
            inviteVisible = inviteVisible,
            onPrepareRenderer = onPrepareRenderer,
            onAttachRenderer = onAttachRenderer,
            onDetachRenderer = onDetachRenderer,
            onStopWatchingStream = onStopWatchingStream,
            isDirectCall = isDirectCall,
            showSelfPreview = showSelfPreview,
            onCamera = onCamera,
            onMute = onMute,
            chatVisible = chatVisible,
            onToggleSelfPreview = onToggleSelfPreview,
            onOpenOutputSettings = onOpenOutputSettings,
            onScreenShare = onScreenShare,
            onHangUp = onHangUp,
            onWatchStream = onWatchStream,
            onSwitchCamera = onSwitchCamera,
        )
    }
}
