/*
 * Renders the active call screen for one tile: a fullscreen video stage with the call controls
 * overlaid on top. The caller supplies shared MutableState holders for chrome visibility, the
 * fullscreen tile key, the bottom sheet, the invite view and the chat, and the callbacks built
 * here write straight into them. Tapping the stage flips chromeVisible, which decides whether the
 * top bar, the screen-share notice and the bottom control sheet are composed at all. Other actions
 * go out through the injected callbacks.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoiceSessionState

/**
 * Holds every input as a constructor field, so the screen can be passed as a single
 * BoxWithConstraints content block that is invoked with its scope.
 */
internal class NorvaTorActiveContentBoxLambda(
    private val title: String,
    private val activeTile: VoiceGridTile,
    private val session: NorvaTorVoiceSessionState,
    private val chromeVisible: MutableState<Boolean>,
    private val fullscreenTileKey: MutableState<String?>,
    private val bottomSheetExpanded: MutableState<Boolean>,
    private val onDeafen: () -> Unit,
    private val inviteVisible: MutableState<Boolean>,
    private val onPrepareRenderer: (TextureViewRenderer) -> Unit,
    private val onAttachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onDetachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onStopWatchingStream: () -> Unit,
    private val isDirectCall: Boolean,
    private val showSelfPreview: Boolean,
    private val onCamera: () -> Unit,
    private val onMute: () -> Unit,
    private val chatVisible: MutableState<Boolean>,
    private val onToggleSelfPreview: () -> Unit,
    private val onOpenOutputSettings: () -> Unit,
    private val onScreenShare: () -> Unit,
    private val onHangUp: () -> Unit,
    private val onWatchStream: (NorvaTorVoiceParticipant) -> Unit,
    private val onSwitchCamera: () -> Unit,
) {
    /**
     * The stage is composed first and the chrome after it, so the chrome draws above the stage
     * within the same box.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Read from the constraints scope and handed to the bottom sheet, which gets no other size
        // information.
        val maxHeight = boxScope.maxHeight
        val tile = activeTile
        val room = session.rtcRoom
        // Each remember is keyed on the state holder object, not on its value. The lambda is
        // rebuilt only if a different holder is passed in, and it reads the current value at the
        // time it is called.
        val onSurfaceTap = remember(chromeVisible) {
            { chromeVisible.value = !chromeVisible.value }
        }
        // Clearing the fullscreen key and forcing the chrome back on means the controls are
        // visible after leaving fullscreen.
        val onExitFullscreen = remember(fullscreenTileKey, chromeVisible) {
            {
                fullscreenTileKey.value = null
                chromeVisible.value = true
            }
        }
        val onOpenParticipants = remember(bottomSheetExpanded) {
            { bottomSheetExpanded.value = true }
        }
        val onOpenInvite = remember(inviteVisible) {
            { inviteVisible.value = true }
        }
        // The tile is being watched when the viewer stream key ends with its connection id
        val viewerStreamKey = session.viewerStreamKey
        // A null key yields false without parsing. Otherwise only the text after the last colon is
        // compared, so "x:y:abc" matches a connection id of "abc".
        val isViewingScreen = if (viewerStreamKey != null) {
            session.viewerStreamKey?.substringAfterLast(':') == activeTile.participant.connectionId
        } else {
            false
        }
        VoiceFullscreenStage(
            title,
            tile,
            room,
            false,
            onSurfaceTap,
            onExitFullscreen,
            onOpenParticipants,
            onDeafen,
            onOpenInvite,
            onPrepareRenderer,
            onAttachRenderer,
            onDetachRenderer,
            isViewingScreen,
            { onWatchStream(activeTile.participant) },
            onStopWatchingStream,
        )
        // When the chrome is hidden, only the stage remains and no controls are composed.
        if (chromeVisible.value) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // These have the same effect as the stage callbacks above, but they are remembered
                // separately inside the Column's composition scope.
                val onTopBarExitFullscreen = remember(fullscreenTileKey, chromeVisible) {
                    {
                        fullscreenTileKey.value = null
                        chromeVisible.value = true
                    }
                }
                val onTopBarOpenParticipants = remember(bottomSheetExpanded) {
                    { bottomSheetExpanded.value = true }
                }
                val onTopBarOpenInvite = remember(inviteVisible) {
                    { inviteVisible.value = true }
                }
                VoiceCallTopBar(
                    title,
                    tile.participant.displayName,
                    onTopBarExitFullscreen,
                    onDeafen,
                    onTopBarOpenParticipants,
                    onTopBarOpenInvite,
                )
                // A remote screen share leaves room for its own overlay above the notice
                VoiceScreenShareRestartNotice(
                    session,
                    Modifier.padding(
                        top = if (!tile.participant.isLocal && tile.participant.isScreenShareEnabled) 72.dp else 0.dp
                    ),
                )
                // The weighted spacer takes all leftover height, which keeps the top bar and the
                // notice pinned to the top of the column.
                Spacer(Modifier.weight(1.0F))
            }
            // align is an extension of the box scope, so it is applied through boxScope. zIndex 3
            // draws the sheet above siblings with a lower z-index.
            val sheetModifier = boxScope.run { Modifier.align(Alignment.BottomCenter) }.zIndex(3.0F)
            // The sheet reports drag and expand changes through this callback, and they are
            // written back into the shared state.
            val onExpandedChange = remember(bottomSheetExpanded) {
                { expanded: Boolean -> bottomSheetExpanded.value = expanded }
            }
            val onOpenChat = remember(chatVisible) {
                { chatVisible.value = true }
            }
            val onToggleSheet = remember(bottomSheetExpanded) {
                { bottomSheetExpanded.value = !bottomSheetExpanded.value }
            }
            // The participant count is coerced to at least 1, so an empty participant list is
            // shown as 1.
            VoicePersistentBottomSheetDragAware(
                sheetModifier,
                maxHeight,
                isDirectCall,
                session.selfVideo,
                session.selfMuted,
                session.selfDeafened,
                session.selfStreaming,
                showSelfPreview,
                session.participants.size.coerceAtLeast(1),
                bottomSheetExpanded.value,
                onExpandedChange,
                onCamera,
                onMute,
                onOpenChat,
                onToggleSelfPreview,
                onOpenOutputSettings,
                onToggleSheet,
                onDeafen,
                onScreenShare,
                onHangUp,
                onSwitchCamera,
            )
        }
    }
}
