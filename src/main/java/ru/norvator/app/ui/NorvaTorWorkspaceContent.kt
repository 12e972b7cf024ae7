/*
 * Chooses which workspace pane fills the main area from the selected tab, the dmConversationOpen
 * flag and the shared homeVisible state, and forwards the caller's callbacks to that pane mostly
 * unchanged. A home hub takes the place of the Servers and Messages panes whenever homeVisible is
 * set, and on the Messages tab whenever no conversation is open. homeVisible is held by the caller
 * and outlives tab changes: the Notifications and You panes ignore it, so a flag still set there
 * brings the hub back on returning to Servers. Here only the servers pane's direct-messages action
 * writes it; the hub's picks and the close-to-home action receive it through remembered wrappers.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.data.MainTab

/**
 * Takes the selected guild, server channel and DM channel already resolved by the caller, so this
 * function looks nothing up in state. Every pane gets the same state and currentUser, and
 * callbacks pass through untouched except where a lambda or wrapper is built around them below.
 */
@Composable
internal fun NorvaTorWorkspaceContent(
    state: NorvaTorUiState,
    currentUser: NorvaTorUser,
    selectedGuild: NorvaTorGuild?,
    selectedServerChannel: NorvaTorChannel?,
    selectedDmChannel: NorvaTorChannel?,
    homeVisible: MutableState<Boolean>,
    onSelectGuild: (String) -> Unit,
    onOpenDmConversation: (String) -> Unit,
    onOpenFriendProfile: (String) -> Unit,
    onSelectTab: (MainTab) -> Unit,
    onSelectDirectMessages: () -> Unit,
    onShowAddFriendDialog: () -> Unit,
    onSelectChannel: (String) -> Unit,
    onToggleDetails: (Boolean) -> Unit,
    onRefreshChannel: () -> Unit,
    onUpdateComposer: (String) -> Unit,
    onSendMessage: () -> Unit,
    onReplyToMessage: (String) -> Unit,
    onOpenMessageActions: (String) -> Unit,
    onStartVoiceRecording: () -> Unit,
    onLockVoiceRecording: () -> Unit,
    onCancelVoiceRecording: () -> Unit,
    onSendVoiceRecording: () -> Unit,
    onToggleAttachmentSheet: (Boolean) -> Unit,
    onToggleEmojiPicker: (Boolean) -> Unit,
    onCancelReply: () -> Unit,
    onCancelEditing: () -> Unit,
    onSetJoinVoiceMuted: (Boolean) -> Unit,
    onJoinSelectedVoiceChannel: () -> Unit,
    onJoinSelectedVoiceChannelAndFocusStream: () -> Unit,
    onLeaveVoiceChannel: () -> Unit,
    onToggleVoiceMute: () -> Unit,
    onToggleVoiceDeafen: () -> Unit,
    onToggleVoiceCamera: () -> Unit,
    onSwitchVoiceCamera: () -> Unit,
    onToggleVoiceShowSelfPreview: () -> Unit,
    onOpenVoiceOutputSettings: () -> Unit,
    onRequestScreenShare: () -> Unit,
    onSetVoicePanelExpanded: (Boolean) -> Unit,
    onSetVoiceControlsSheetVisible: (Boolean) -> Unit,
    onSetFocusedVoiceTrack: (String?) -> Unit,
    onPrepareVoiceRenderer: (TextureViewRenderer) -> Unit,
    onAttachVoiceRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    onDetachVoiceRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    onCloseDmConversation: () -> Unit,
    onUpdateFriendSearch: (String) -> Unit,
    onStartCurrentDmAudioCall: () -> Unit,
    onStartCurrentDmVideoCall: () -> Unit,
    onAcceptFriendRequest: (String) -> Unit,
    onOpenProfileEditor: () -> Unit,
    onRefreshUpdates: () -> Unit,
    onShowUpdatePrompt: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // Branches are tried in order and the first match wins. Example: Messages tab,
    // dmConversationOpen false, homeVisible false gives the hub; the same with dmConversationOpen
    // true gives the Messages pane. Servers tab with homeVisible false gives the Servers pane;
    // Notifications with homeVisible true still gives Notifications, because the tab check fails.
    // The when has no else, so a tab value matched by no branch renders nothing. The remember
    // calls key on both the callback and the state holder, so a wrapper is rebuilt only when
    // either changes and keeps its identity across other recompositions.
    when {
        // The home hub only replaces the Servers and Messages tabs
        (homeVisible.value || (state.selectedTab == MainTab.Messages && !state.dmConversationOpen)) &&
            state.selectedTab in listOf(MainTab.Servers, MainTab.Messages) -> {
            // Picking a guild or a conversation clears homeVisible and forwards the id. The next
            // composition then falls through to the Servers or Messages branch. Friends and
            // Messages only switch the tab and leave homeVisible unchanged.
            NorvaTorHomeHub(
                state = state,
                onSelectGuild = remember(onSelectGuild, homeVisible) { WorkspaceGuildSelected(onSelectGuild, homeVisible) },
                onOpenDmConversation = remember(onOpenDmConversation, homeVisible) { WorkspaceDmOpened(onOpenDmConversation, homeVisible) },
                onOpenFriendProfile = onOpenFriendProfile,
                onShowFriends = { onSelectTab(MainTab.Messages) },
                onShowMessages = { onSelectTab(MainTab.Messages) },
                onShowAddFriendDialog = onShowAddFriendDialog,
            )
        }

        // Reached on the Servers tab only when homeVisible is false. The direct-messages action
        // calls onSelectDirectMessages first and then clears homeVisible, so a hub flag set
        // earlier does not bring the hub back the next time this tab is shown; if the tab ends up
        // on Messages with no conversation open, the hub still shows, since that case ignores
        // homeVisible.
        state.selectedTab == MainTab.Servers -> {
            NorvaTorServersWorkspace(
                state = state,
                currentUser = currentUser,
                selectedGuild = selectedGuild,
                selectedServerChannel = selectedServerChannel,
                onShowDirectMessages = {
                    onSelectDirectMessages()
                    homeVisible.value = false
                },
                onSelectGuild = onSelectGuild,
                onSelectChannel = onSelectChannel,
                onToggleDetails = onToggleDetails,
                onRefreshChannel = onRefreshChannel,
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
                onToggleVoiceShowSelfPreview = onToggleVoiceShowSelfPreview,
                onOpenVoiceOutputSettings = onOpenVoiceOutputSettings,
                onRequestScreenShare = onRequestScreenShare,
                onSetVoicePanelExpanded = onSetVoicePanelExpanded,
                onSetVoiceControlsSheetVisible = onSetVoiceControlsSheetVisible,
                onSetFocusedVoiceTrack = onSetFocusedVoiceTrack,
                onPrepareVoiceRenderer = onPrepareVoiceRenderer,
                onAttachVoiceRenderer = onAttachVoiceRenderer,
                onDetachVoiceRenderer = onDetachVoiceRenderer,
            )
        }

        // Reached only with a conversation open and homeVisible false, since every other Messages
        // case is taken by the hub. The pane gets two ways to close: onCloseDmConversation as is,
        // and a remembered wrapper that also receives homeVisible for returning to the hub.
        // Picking another conversation here calls onOpenDmConversation with no wrapper, as
        // homeVisible is already false in this branch.
        state.selectedTab == MainTab.Messages -> {
            NorvaTorMessagesWorkspaceLive(
                state = state,
                currentUser = currentUser,
                selectedDmChannel = selectedDmChannel,
                onCloseDmConversation = onCloseDmConversation,
                onCloseDmConversationToHome = remember(onCloseDmConversation, homeVisible) { WorkspaceCloseDmConversation(onCloseDmConversation, homeVisible) },
                onSelectConversation = onOpenDmConversation,
                onUpdateFriendSearch = onUpdateFriendSearch,
                onShowAddFriendDialog = onShowAddFriendDialog,
                onOpenFriendProfile = onOpenFriendProfile,
                onStartCurrentDmAudioCall = onStartCurrentDmAudioCall,
                onStartCurrentDmVideoCall = onStartCurrentDmVideoCall,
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
                onToggleVoiceShowSelfPreview = onToggleVoiceShowSelfPreview,
                onOpenVoiceOutputSettings = onOpenVoiceOutputSettings,
                onRequestScreenShare = onRequestScreenShare,
                onSetVoicePanelExpanded = onSetVoicePanelExpanded,
                onSetVoiceControlsSheetVisible = onSetVoiceControlsSheetVisible,
                onSetFocusedVoiceTrack = onSetFocusedVoiceTrack,
                onPrepareVoiceRenderer = onPrepareVoiceRenderer,
                onAttachVoiceRenderer = onAttachVoiceRenderer,
                onDetachVoiceRenderer = onDetachVoiceRenderer,
            )
        }

        // Shown whatever homeVisible holds, and this pane neither reads nor changes it; opening a
        // conversation from here calls onOpenDmConversation directly, so a homeVisible flag still
        // set keeps showing the hub if the tab then becomes Messages or Servers.
        state.selectedTab == MainTab.Notifications -> {
            NorvaTorNotificationsWorkspaceLive(
                state = state,
                currentUser = currentUser,
                onSelectConversation = onOpenDmConversation,
                onOpenFriendProfile = onOpenFriendProfile,
                onAcceptFriendRequest = onAcceptFriendRequest,
            )
        }

        // Like Notifications, shown regardless of homeVisible. Its friends action is
        // onSelectDirectMessages alone, without the homeVisible reset that the Servers pane adds
        // around the same callback.
        state.selectedTab == MainTab.You -> {
            ProfilePaneModernLive(
                state = state,
                currentUser = currentUser,
                onOpenProfileEditor = onOpenProfileEditor,
                onOpenFriends = onSelectDirectMessages,
                onRefreshUpdates = onRefreshUpdates,
                onShowUpdatePrompt = onShowUpdatePrompt,
                onOpenSettings = onOpenSettings,
                onLogout = onLogout,
            )
        }
    }
}
