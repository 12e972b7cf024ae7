/*
 * Builds the signed-in screen from the view model and one UI state snapshot. Local UI flags live
 * in remembered MutableStates here and are handed down or written by action lambdas: hub
 * visibility, the managed group and server admin ids, and the create-group and contacts dialogs.
 * Most other actions are view model methods wrapped in remembered objects. Three action bundles
 * are published through composition locals, then the dialogs are drawn. After that comes the first
 * that applies of the voice settings pane, the expanded voice screen, the settings pane or the
 * main layout. A lifecycle observer reports start and stop to the view model.
 */
package ru.norvator.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens

/**
 * The signed-in app: the navigation (the rail or top bar the appearance chooses; by default a rail
 * on wide screens, a top bar otherwise) beside the workspace of the selected tab, or the settings
 * pane while it is open. The action bundles the screens reach through composition locals are
 * created here once, over the view model.
 */
@Composable
internal fun NorvaTorSignedInWorkspace(viewModel: NorvaTorViewModel, state: NorvaTorUiState, currentUser: NorvaTorUser) {
    // Whether the hub is shown. It starts true and is shared with the content and the navigation,
    // which receive the state object itself and can change it.
    val homeVisible = remember { mutableStateOf(true) }
    // A conversation or server channel opened from outside the hub (a friend's profile, a new group, a
    // mention, an invite link, a new or joined server) hides the hub too.
    LaunchedEffect(state.dmConversationOpen, state.selectedChannelId) { if (state.dmConversationOpen || state.selectedGuildId != null) homeVisible.value = false }
    // A counter handed as the same state object to both the navigation and the preserved workspace
    // provider, so both read and write one value.
    val guildDialogRequest = remember { mutableStateOf(0) }
    // Read by the group admin dialog (DMs) once it is drawn here; the server admin dialog is drawn below.
    val managedGroupId = remember { mutableStateOf<String?>(null) }
    // Set by both guildAdmin and openChannelSettings. While it is non-null, the server admin
    // dialog at the end is drawn for that id; it is cleared on dismiss or leave.
    val guildAdminId = remember { mutableStateOf<String?>(null) }
    val createGroupVisible = remember { mutableStateOf(false) }
    val contactsVisible = remember { mutableStateOf(false) }
    val onSelectTab = remember(viewModel) { SelectMainTabRef(viewModel) }
    val onSelectGuild = remember(viewModel) { SelectGuild(viewModel) }
    val onSelectChannel = remember(viewModel) { NorvaTorSelectChannelReference(viewModel) }
    val onOpenSettings = remember(viewModel) { OpenSettingsRef(viewModel) }
    val onCloseSubpane = remember(viewModel) { CloseSubpaneAction(viewModel) }
    val onLogout = remember(viewModel) { LogoutRef(viewModel) }
    // Remembered once per view model. The lambdas capture the MutableState objects themselves
    // rather than their values, so they still write the live state after later recompositions.
    val workspaceActions = remember(viewModel) {
        NorvaTorWorkspaceActions(
            guildAdmin = { guildAdminId.value = it },
            openMessageInChannel = viewModel::openMessageInChannel,
            setSection = onSelectTab,
            manageGroup = { managedGroupId.value = it.id },
            markChannelRead = viewModel::markChannelRead,
            openMembers = viewModel::openMembers,
            openChannelSettings = { guildAdminId.value = it },
            dismissPrompts = viewModel::dismissPrompts,
        )
    }
    val mobileActions = remember(viewModel) {
        NorvaTorMobileActions(
            requestPasswordReset = viewModel::requestPasswordReset,
            clearChannelError = viewModel::clearChannelError,
            openProfile = { viewModel.openFriendProfile(it.id) },
            createServer = viewModel::createServer,
            joinServer = viewModel::joinServer,
            createGroup = { createGroupVisible.value = true },
        )
    }
    // Not remembered, because it carries fields that change with each state: the busy message and
    // contact ids and the relationship error. Reaction and pin are no-ops here.
    val socialActions = NorvaTorSocialActions(
        currentUserId = currentUser.id,
        busyMessages = state.busyMessageActions,
        busyContact = state.relationshipBusyUserId,
        contactError = state.relationshipError,
        relationship = viewModel::updateRelationship,
        reaction = { _, _ -> },
        pin = {},
        openPresence = viewModel::openPresenceEditor,
        openContacts = { contactsVisible.value = true },
    )
    // Favourites come from their own flow, separate from uiState, so a change there recomposes
    // this screen on its own.
    val favoritesView by viewModel.favoritesSync.view.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // A Lifecycle observer added to a started owner is brought up to the owner's current state at
    // once. The view model therefore hears setAppVisible(true) right away when this enters
    // composition while the app is visible. The returned object is what Compose disposes when the
    // owner or the view model changes, or when this leaves composition.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setAppVisible(true)
                Lifecycle.Event.ON_STOP -> viewModel.setAppVisible(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer, viewModel)
    }
    val requestVoicePermissionAction = rememberVoicePermissionAction(viewModel)
    // selectedGuild is null when no guild is selected or the id is not in the list. Channels are
    // searched among the guild channels first, so on an id clash the guild channel wins over a DM.
    val selectedGuild = state.guilds.firstOrNull { it.id == state.selectedGuildId }
    val selectedChannel = (state.guildChannels + state.dmChannels).firstOrNull { it.id == state.selectedChannelId }
    // The settings and voice settings panes: the home top bar gives their title and close button.
    val subpaneTopBar = NorvaTorHomeTopBar(
        state, selectedChannel, currentUser, selectedGuild, onCloseSubpane, rememberCoroutineScope(),
        rememberDrawerState(DrawerValue.Closed), RefreshCurrentChannelRef(viewModel), ToggleDetailsRef(viewModel), onOpenSettings,
    )
    // rememberUpdatedState returns the same State object each time and only swaps its value for
    // the newest lambda. The layout reads workspace.value, so it draws with the current state even
    // though it is passed into a remembered provider.
    val workspace = rememberUpdatedState<@Composable () -> Unit> {
        NorvaTorWorkspaceContent(
            state = state,
            currentUser = currentUser,
            selectedGuild = selectedGuild,
            selectedServerChannel = selectedChannel?.takeIf { it.guildId != null },
            selectedDmChannel = selectedChannel?.takeIf { it.guildId == null },
            homeVisible = homeVisible,
            onSelectGuild = onSelectGuild,
            onOpenDmConversation = viewModel::openDmConversation,
            onOpenFriendProfile = remember(viewModel) { OpenFriendProfile(viewModel) },
            onSelectTab = onSelectTab,
            onSelectDirectMessages = viewModel::selectDirectMessages,
            onShowAddFriendDialog = viewModel::showAddFriendDialog,
            onSelectChannel = onSelectChannel,
            onToggleDetails = remember(viewModel) { ToggleDetailsRef(viewModel) },
            onRefreshChannel = remember(viewModel) { RefreshCurrentChannelRef(viewModel) },
            onUpdateComposer = viewModel::updateComposer,
            onSendMessage = viewModel::sendMessage,
            onReplyToMessage = {},
            onOpenMessageActions = {},
            onStartVoiceRecording = NorvaTorHomeNoOpAction,
            onLockVoiceRecording = NorvaTorHomeNoOpAction,
            onCancelVoiceRecording = NorvaTorHomeNoOpAction,
            onSendVoiceRecording = NorvaTorHomeNoOpAction,
            onToggleAttachmentSheet = {},
            onToggleEmojiPicker = {},
            onCancelReply = NorvaTorHomeNoOpAction,
            onCancelEditing = NorvaTorHomeNoOpAction,
            onSetJoinVoiceMuted = remember(viewModel) { SetJoinVoiceMutedRef(viewModel) },
            onJoinSelectedVoiceChannel = remember(requestVoicePermissionAction) { JoinVoiceAction(requestVoicePermissionAction) },
            onJoinSelectedVoiceChannelAndFocusStream = remember(requestVoicePermissionAction) { JoinVoiceAndFocusStreamAction(requestVoicePermissionAction) },
            onLeaveVoiceChannel = remember(viewModel) { LeaveVoiceChannelRef(viewModel) },
            onToggleVoiceMute = remember(viewModel) { ToggleVoiceMuteRef(viewModel) },
            onToggleVoiceDeafen = remember(viewModel) { ToggleVoiceDeafenRef(viewModel) },
            onToggleVoiceCamera = remember(requestVoicePermissionAction) { ToggleVoiceCameraAction(requestVoicePermissionAction) },
            onSwitchVoiceCamera = remember(viewModel) { SwitchVoiceCameraFacingRef(viewModel) },
            onToggleVoiceShowSelfPreview = remember(viewModel) { ToggleVoiceShowSelfPreviewRef(viewModel) },
            onOpenVoiceOutputSettings = remember(viewModel) { OpenVoiceSettingsRef(viewModel) },
            onRequestScreenShare = remember(viewModel) { RequestScreenShareRef(viewModel) },
            onSetVoicePanelExpanded = remember(viewModel) { SetVoicePanelExpandedRef(viewModel) },
            onSetVoiceControlsSheetVisible = remember(viewModel) { SetVoiceControlsSheetVisibleRef(viewModel) },
            onSetFocusedVoiceTrack = remember(viewModel) { SetFocusedVoiceTrackRef(viewModel) },
            onPrepareVoiceRenderer = viewModel::prepareVoiceRenderer,
            onAttachVoiceRenderer = viewModel::attachVoiceRenderer,
            onDetachVoiceRenderer = viewModel::detachVoiceRenderer,
            onCloseDmConversation = viewModel::closeDmConversation,
            onUpdateFriendSearch = {},
            onStartCurrentDmAudioCall = remember(requestVoicePermissionAction) { RequestCurrentDmAudioCall(requestVoicePermissionAction) },
            onStartCurrentDmVideoCall = remember(requestVoicePermissionAction) { RequestCurrentDmVideoCall(requestVoicePermissionAction) },
            onAcceptFriendRequest = remember(viewModel) { AcceptFriendRequest(viewModel) },
            onOpenProfileEditor = remember(viewModel) { OpenProfileEditor(viewModel) },
            onRefreshUpdates = { viewModel.refreshUpdates(force = false) },
            onShowUpdatePrompt = viewModel::showUpdatePrompt,
            onOpenSettings = onOpenSettings,
            onLogout = onLogout,
        )
    }
    // A value called later by the layout with a visible flag: true beside the content in the rail
    // layout, false above it in the top-bar layout.
    val navigation = NorvaTorNavigationContent(
        state = state,
        homeVisible = homeVisible,
        onSelectDirectMessages = viewModel::selectDirectMessages,
        onSelectGuild = onSelectGuild,
        onSelectTab = onSelectTab,
        onOpenSettings = onOpenSettings,
        onSetVoicePanelExpanded = remember(viewModel) { SetVoicePanelExpandedRef(viewModel) },
        onToggleVoiceMute = remember(viewModel) { ToggleVoiceMuteRef(viewModel) },
        onToggleVoiceDeafen = remember(viewModel) { ToggleVoiceDeafenRef(viewModel) },
        onLeaveVoiceChannel = remember(viewModel) { LeaveVoiceChannelRef(viewModel) },
        guildDialogRequest = guildDialogRequest,
    )
    // Everything drawn below, dialogs included, reads these bundles. The favourite bundle is
    // rebuilt on each composition from the latest favoritesView.
    CompositionLocalProvider(
        LocalNorvaTorWorkspaceActions provides workspaceActions,
        LocalNorvaTorMobileActions provides mobileActions,
        LocalNorvaTorSocialActions provides socialActions,
        LocalNorvaTorFavoriteActions provides NorvaTorFavoriteActions(favoritesView, viewModel.favoritesSync::toggle),
    ) {
        // The shared draft opens in its channel's composer, so the hub steps aside.
        NorvaTorIncomingShareSheet(state, onPrepared = remember(viewModel) { { homeVisible.value = false; viewModel.adoptIncomingShare() } })
        if (state.addFriendDialogVisible) {
            NorvaTorAddFriendDialog(
                state = state,
                onInput = remember(viewModel) { UpdateAddFriendInput(viewModel) },
                onSubmit = remember(viewModel) { SubmitAddFriendRequest(viewModel) },
                onDismiss = remember(viewModel) { DismissAddFriendDialog(viewModel) },
            )
        }
        NorvaTorFriendProfileSheet(
            state = state,
            onMessage = remember(viewModel) { ProfileMessageAction(viewModel) },
            onDismiss = remember(viewModel) { DismissFriendProfile(viewModel) },
            onInvite = remember(viewModel) { ShowInviteFriendDialog(viewModel) },
            onAudioCall = { viewModel.dismissFriendProfile(); requestVoicePermissionAction.startFriendAudioCall(it) },
            onVideoCall = { viewModel.dismissFriendProfile(); requestVoicePermissionAction.startFriendVideoCall(it) },
        )
        NorvaTorInviteFriendDialog(
            state = state,
            onInvite = remember(viewModel) { InviteFriendToServer(viewModel) },
            onDismiss = remember(viewModel) { DismissInviteFriendDialog(viewModel) },
        )
        if (state.profileEditorVisible) NorvaTorProfileEditorDialog(viewModel, state)
        if (state.presenceEditorVisible) {
            NorvaTorPresenceEditor(state, remember(viewModel) { SavePresenceAction(viewModel) }, remember(viewModel) { DismissPresenceEditorAction(viewModel) })
        }
        if (contactsVisible.value) {
            NorvaTorContactsDialog(state, onDismiss = remember(contactsVisible) { HideContactsAction(contactsVisible) }, onProfile = remember(viewModel, contactsVisible) { OpenFriendProfileAction(viewModel, contactsVisible) })
        }
        if (createGroupVisible.value) {
            NorvaTorCreateGroupDialog(
                friends = state.relationships,
                currentUserId = currentUser.id,
                onDismiss = remember(createGroupVisible) { HideCreateGroupAction(createGroupVisible) },
                onCreated = remember(viewModel, createGroupVisible) { ApplyPrivateChannelAction(viewModel, createGroupVisible) },
            )
        }
        // If the managed group is no longer among the DM channels, for example after leaving it,
        // the id is cleared during composition. The dialog is then gone on the next pass.
        managedGroupId.value?.let { id ->
            val group = state.dmChannels.firstOrNull { it.id == id }
            if (group == null) {
                managedGroupId.value = null
            } else {
                NorvaTorManageGroupDialog(
                    initialChannel = group,
                    friends = state.relationships,
                    currentUserId = currentUser.id,
                    onDismiss = { managedGroupId.value = null },
                    onChanged = remember(viewModel) { ApplyPrivateChannelQuietAction(viewModel) },
                    onLeft = remember(viewModel, managedGroupId) { HandlePrivateChannelLeftAction(viewModel, managedGroupId) },
                )
            }
        }
        NorvaTorScreenShareWarning(viewModel, state)
        TrackRelationshipEvents(state)
        // Answering goes through the voice permission action with AnswerIncomingCall, while
        // declining calls the view model directly.
        NorvaTorIncomingCallDialog(
            state = state,
            onAnswer = { requestVoicePermissionAction(PendingVoicePermissionAction.AnswerIncomingCall) },
            onDecline = { viewModel.declineIncomingCall() },
        )
        // The sub-screens take priority in a fixed order: voice settings, then the expanded voice
        // screen, then settings, then the main layout. Each early return also skips the server
        // admin dialog at the end, so that dialog is not drawn while one of them is showing.
        if (state.route == HomeRoute.VoiceSettings) {
            BackHandler(onBack = onCloseSubpane)
            Column(Modifier.fillMaxSize()) {
                subpaneTopBar()
                VoiceVideoSettingsPane(state, viewModel::updateVoicePreferences, remember(viewModel) { ToggleVoiceShowSelfPreviewRef(viewModel) }, viewModel::selectAudioRoute)
            }
            return@CompositionLocalProvider
        }
        val session = state.voiceSession
        // The full voice screen needs both a visible session and the expanded flag. Back there
        // only collapses it to the compact panel instead of leaving the screen.
        if (session.isVisible && state.voicePanelExpanded) {
            BackHandler { viewModel.setVoicePanelExpanded(false) }
            NorvaTorActiveVoiceChannelScreen(viewModel, state, requestVoicePermissionAction)
            return@CompositionLocalProvider
        }
        if (state.route == HomeRoute.Settings) {
            BackHandler(onBack = onCloseSubpane)
            Column(Modifier.fillMaxSize()) {
                subpaneTopBar()
                SettingsPane(
                    onOpenVoiceSettings = remember(viewModel) { OpenVoiceSettingsRef(viewModel) },
                    onRefreshUpdates = { viewModel.refreshUpdates(force = true) },
                    onLogout = onLogout,
                    onSetLanguage = remember(viewModel) { SetLanguageRef(viewModel) },
                    onDeleteAccount = remember(viewModel) { DeleteCurrentAccountRef(viewModel) },
                    onRequestDeleteSmsCode = remember(viewModel) { RequestDeleteSmsCodeRef(viewModel) },
                )
            }
            return@CompositionLocalProvider
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The width threshold is 600dp: a 411dp-wide phone gets the top bar, and an 800dp-wide
            // tablet gets the side rail.
            val wide = maxWidth >= 600.dp
            // Under the provider: a chosen side rail or top bar holds on any width, the current layout goes by width.
            val layout = rememberUpdatedState<@Composable () -> Unit> {
                val content = workspace.value
                // With external navigation on, the saved preference decides, and Sidebar gives the
                // rail even on a narrow phone. With it off, the width alone decides.
                if (if (LocalNorvaTorExternalNavigation.current) LocalNorvaTorStyleTokens.current.preferences.navigation == NorvaTorNavigationLayout.Sidebar else wide) {
                    Row(Modifier.fillMaxSize()) {
                        navigation(visible = true)
                        Column(Modifier.weight(1f).fillMaxSize()) {
                            Box(Modifier.weight(1f).fillMaxSize()) { content() }
                            // Both layouts put the compact voice panel under the content while a
                            // session is visible. Tapping the panel sets the expanded flag, which
                            // brings up the full voice screen on the next pass.
                            if (session.isVisible) {
                                NorvaTorCompactVoicePanel(session, { viewModel.setVoicePanelExpanded(true) }, viewModel::toggleVoiceMute, viewModel::toggleVoiceDeafen, viewModel::leaveVoiceChannel)
                            }
                        }
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        navigation(visible = false)
                        Box(Modifier.weight(1f).fillMaxSize()) { content() }
                        if (session.isVisible) {
                            NorvaTorCompactVoicePanel(session, { viewModel.setVoicePanelExpanded(true) }, viewModel::toggleVoiceMute, viewModel::toggleVoiceDeafen, viewModel::leaveVoiceChannel)
                        }
                    }
                }
            }
            // The keys are the counter and the layout State object, which both keep their
            // identity. The provider is therefore built once and picks up new content through
            // layout.value, not by being rebuilt.
            remember(guildDialogRequest, layout) { NorvaTorPreservedWorkspaceProvider(guildDialogRequest, layout) }()
        }
        // Drawn last, so it sits above the layout. Leaving clears the id before the view model
        // handles the departure, and any change refreshes that server's structure.
        guildAdminId.value?.let { id ->
            NorvaTorGuildAdminDialog(
                api = viewModel.api,
                session = viewModel.sessionStore,
                guildId = id,
                onDismiss = { guildAdminId.value = null },
                onLeft = { guildAdminId.value = null; viewModel.handleGuildLeft(id) },
                onChanged = { viewModel.refreshHomeStructure(id) },
            )
        }
    }
}
