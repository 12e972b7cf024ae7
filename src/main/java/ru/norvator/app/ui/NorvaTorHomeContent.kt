/*
 * Draws the home screen from a snapshot of UI state and a fixed set of callbacks handed in at
 * construction. Calling the object as a composable with the scaffold's padding fills that area,
 * picks one pane from the selected pane value, then layers up to three overlays on top. The object
 * keeps no state of its own: every decision reads the state snapshot and the selected channel, and
 * every user action goes to a constructor callback, some wrapped in small adapter objects. The
 * drawing order is pane, channel details, compact voice panel, then expanded voice overlay, so
 * later layers cover earlier ones.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.ui.theme.night

/**
 * The composable entry point is the operator invoke, whose lowercase name the Compose naming lint
 * would otherwise flag.
 */
@Suppress("ComposableNaming")
internal class NorvaTorHomeContent(
    private val state: NorvaTorUiState,
    private val currentUser: NorvaTorUser,
    private val selectedChannel: NorvaTorChannel?,
    private val onUpdateComposer: (String) -> Unit,
    private val onSendMessage: () -> Unit,
    private val onReplyToMessage: (String) -> Unit,
    private val onOpenMessageActions: (String) -> Unit,
    private val onStartVoiceRecording: () -> Unit,
    private val onLockVoiceRecording: () -> Unit,
    private val onCancelVoiceRecording: () -> Unit,
    private val onSendVoiceRecording: () -> Unit,
    private val onToggleAttachmentSheet: (Boolean) -> Unit,
    private val onToggleEmojiPicker: (Boolean) -> Unit,
    private val onCancelReply: () -> Unit,
    private val onCancelEditing: () -> Unit,
    private val onSetJoinVoiceMuted: (Boolean) -> Unit,
    private val onJoinSelectedVoiceChannel: () -> Unit,
    private val onJoinSelectedVoiceChannelAndFocusStream: () -> Unit,
    private val onLeaveVoiceChannel: () -> Unit,
    private val onToggleVoiceMute: () -> Unit,
    private val onToggleVoiceDeafen: () -> Unit,
    private val onToggleVoiceCamera: () -> Unit,
    private val onSwitchVoiceCamera: () -> Unit,
    private val onRequestScreenShare: () -> Unit,
    private val onSetVoicePanelExpanded: (Boolean) -> Unit,
    private val onSetVoiceControlsSheetVisible: (Boolean) -> Unit,
    private val onSetFocusedVoiceTrack: (String?) -> Unit,
    private val onPrepareVoiceRenderer: (TextureViewRenderer) -> Unit,
    private val onAttachVoiceRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onDetachVoiceRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onRefreshUpdates: () -> Unit,
    private val onShowUpdatePrompt: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onLogout: () -> Unit,
    private val onOpenVoiceSettings: () -> Unit,
    private val onToggleDetails: (Boolean) -> Unit,
    private val onWatchVoiceScreenShare: (String) -> Boolean,
    private val onStopWatchingScreenShare: () -> Unit,
) {

    // Padding is applied before the background, so the night colour fills only the inset area and
    // not the strip the scaffold reserves.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Box stacks its children in call order, which is what lets the overlays below sit over
        // the pane.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(night),
            contentAlignment = Alignment.TopStart,
        ) {
            // Any pane value not matched here falls to else and draws nothing, leaving only the
            // overlays.
            when (state.selectedPane) {
                // The compact and expanded voice overlays further down stay hidden whenever the
                // session's channel is the selected one. In that case this pane is the only child
                // here given the voice and renderer callbacks.
                HomePane.Chat -> ChatPane(
                    state = state,
                    currentUser = currentUser,
                    selectedChannel = selectedChannel,
                    onUpdateComposer = onUpdateComposer,
                    onSendMessage = onSendMessage,
                    onReplyToMessage = onReplyToMessage,
                    onOpenMessageActions = onOpenMessageActions,
                    onStartVoiceRecording = onStartVoiceRecording,
                    onLockVoiceRecording = onLockVoiceRecording,
                    onCancelVoiceRecording = onCancelVoiceRecording,
                    onSendVoiceRecording = onSendVoiceRecording,
                    onToggleAttachmentSheet = onToggleAttachmentSheet,
                    onToggleEmojiPicker = onToggleEmojiPicker,
                    onCancelReply = onCancelReply,
                    onCancelEditing = onCancelEditing,
                    onSetJoinVoiceMuted = onSetJoinVoiceMuted,
                    onJoinSelectedVoiceChannel = onJoinSelectedVoiceChannel,
                    onJoinSelectedVoiceChannelAndFocusStream = onJoinSelectedVoiceChannelAndFocusStream,
                    onLeaveVoiceChannel = onLeaveVoiceChannel,
                    onToggleVoiceMute = onToggleVoiceMute,
                    onToggleVoiceDeafen = onToggleVoiceDeafen,
                    onToggleVoiceCamera = onToggleVoiceCamera,
                    onSwitchVoiceCamera = onSwitchVoiceCamera,
                    onRequestScreenShare = onRequestScreenShare,
                    onSetVoicePanelExpanded = onSetVoicePanelExpanded,
                    onSetVoiceControlsSheetVisible = onSetVoiceControlsSheetVisible,
                    onSetFocusedVoiceTrack = onSetFocusedVoiceTrack,
                    onPrepareVoiceRenderer = onPrepareVoiceRenderer,
                    onAttachVoiceRenderer = onAttachVoiceRenderer,
                    onDetachVoiceRenderer = onDetachVoiceRenderer,
                )

                // Profile and Settings share the same refresh and logout callbacks, so both routes
                // end in one handler each.
                HomePane.Profile -> ProfilePane(
                    state = state,
                    currentUser = currentUser,
                    onRefreshUpdates = onRefreshUpdates,
                    onShowUpdatePrompt = onShowUpdatePrompt,
                    onOpenSettings = onOpenSettings,
                    onLogout = onLogout,
                )

                HomePane.Settings -> SettingsPane(
                    onOpenVoiceSettings = onOpenVoiceSettings,
                    onRefreshUpdates = onRefreshUpdates,
                    onLogout = onLogout,
                )

                // This pane takes no callbacks or state from here.
                HomePane.Voice -> VoiceVideoSettingsPane()
                else -> Unit
            }

            // The details need a selected channel as well as the flag, so with no channel they
            // stay closed even if detailsVisible is true.
            if (state.detailsVisible && selectedChannel != null) {
                // Voice states are filtered to the selected channel on every recomposition: with
                // states in channels A, A and B and A selected, the overlay gets two. The dismiss
                // wrapper is remembered and keyed on onToggleDetails, so a new object is built
                // only when that callback instance changes.
                ChannelDetailsOverlay(
                    channel = selectedChannel,
                    currentUser = currentUser,
                    knownUsers = state.knownUsers,
                    channelVoiceStates = state.voiceStates.values.filter { it.channelId == selectedChannel.id },
                    onDismiss = remember(onToggleDetails) { NorvaTorHomeDetailsToggleAction(onToggleDetails) },
                )
            }
            // The compact panel shows only for a visible session in a channel other than the
            // selected one. With no selected channel the right side is null, so a session with a
            // channel id still shows the compact panel.
            if (state.voiceSession.isVisible && state.voiceSession.channelId != selectedChannel?.id) {
                NorvaTorCompactVoicePanel(
                    session = state.voiceSession,
                    onExpand = remember(onSetVoicePanelExpanded) { NorvaTorHomeVoicePanelExpandAction(onSetVoicePanelExpanded) },
                    onToggleMute = onToggleVoiceMute,
                    onToggleDeafen = onToggleVoiceDeafen,
                    onToggleCamera = onToggleVoiceCamera,
                    onDisconnect = onLeaveVoiceChannel,
                    onRequestScreenShare = onRequestScreenShare,
                )
            }
            // Adds the expanded flag to the same channel test as the compact panel, so both can be
            // true at once. Because it comes later in the Box, this overlay draws over the compact
            // one.
            if (state.voicePanelExpanded && state.voiceSession.isVisible && selectedChannel?.id != state.voiceSession.channelId) {
                // The controls opener always calls onSetVoiceControlsSheetVisible with true. The
                // watch handler passes only a participant's connection id, skips participants
                // without one, and drops the Boolean result.
                NorvaTorActiveVoiceOverlay(
                    session = state.voiceSession,
                    focusedTrackKey = state.focusedVoiceTrackKey,
                    onCollapse = remember(onSetVoicePanelExpanded) { NorvaTorHomeVoicePanelCollapseAction(onSetVoicePanelExpanded) },
                    onOpenControls = remember(onSetVoiceControlsSheetVisible) { VoiceControlsSheetOpener(onSetVoiceControlsSheetVisible) },
                    onFocusParticipant = onSetFocusedVoiceTrack,
                    onWatchVoiceScreenShare = remember(onWatchVoiceScreenShare) { VoiceParticipantWatchHandler(onWatchVoiceScreenShare) },
                    onStopVoiceScreenShareWatching = onStopWatchingScreenShare,
                    onPrepareRenderer = onPrepareVoiceRenderer,
                    onAttachRenderer = onAttachVoiceRenderer,
                    onDetachRenderer = onDetachVoiceRenderer,
                    onToggleMute = onToggleVoiceMute,
                    onToggleDeafen = onToggleVoiceDeafen,
                    onToggleCamera = onToggleVoiceCamera,
                    onSwitchCamera = onSwitchVoiceCamera,
                    onDisconnect = onLeaveVoiceChannel,
                    onRequestScreenShare = onRequestScreenShare,
                )
            }
        }
    }
}
