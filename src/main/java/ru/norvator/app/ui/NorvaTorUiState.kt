package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAudioRoute
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGatewayStatus
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorGuildSticker
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageReference
import ru.norvator.app.core.NorvaTorPendingAttachment
import ru.norvator.app.core.NorvaTorPresenceSettings
import ru.norvator.app.core.NorvaTorProfileImageChange
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.NorvaTorTenorGif
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.core.NorvaTorUserProfile
import ru.norvator.app.core.NorvaTorVoicePreferences
import ru.norvator.app.core.NorvaTorVoiceRecordingState
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.core.NorvaTorVoiceState
import ru.norvator.app.data.MainTab
import ru.norvator.app.updates.UpdateManifest

/**
 * Immutable snapshot of the screen state; every property has a default, so NorvaTorUiState() is a
 * complete starting value with bootstrapping true, authStage at Welcome, language Russian, route
 * Root, selectedTab Servers and hasMoreMessages true, while every nullable field starts null and
 * every collection starts empty. Being a data class, equals and hashCode cover all of these
 * properties, and List, Set and Map compare by contents, so two snapshots with equal field values
 * are equal even when their collections are distinct instances. The copy() that data classes
 * provide only replaces the properties named in the call and passes every other reference on
 * unchanged, so a collection that is mutated in place after being stored here would be shared by
 * every snapshot copied from it. The parameter order fixes the positional order of copy() and of
 * the componentN functions, so reordering or inserting properties changes any call or
 * destructuring that relies on position rather than on names.
 */
data class NorvaTorUiState(
    val nativePushStatus: String? = null,
    val bootstrapping: Boolean = true,
    val isWorking: Boolean = false,
    val language: AppLanguage = AppLanguage.Russian,
    val startupError: String? = null,
    val authMode: AuthMode = AuthMode.Login,
    val authStage: AuthStage = AuthStage.Welcome,
    val authForm: AuthFormState = AuthFormState(),
    val authError: String? = null,
    val pendingMfaTicket: String? = null,
    val currentUser: NorvaTorUser? = null,
    val bootstrap: NorvaTorBootstrap? = null,
    val dmChannels: List<NorvaTorChannel> = emptyList(),
    val relationships: List<NorvaTorRelationship> = emptyList(),
    val guilds: List<NorvaTorGuild> = emptyList(),
    val guildChannels: List<NorvaTorChannel> = emptyList(),
    val selectedGuildId: String? = null,
    val selectedChannelId: String? = null,
    val lastSelectedGuildId: String? = null,
    val lastSelectedGuildChannelId: String? = null,
    val selectedPane: HomePane = HomePane.Chat,
    val selectedTab: MainTab = MainTab.Servers,
    val route: HomeRoute = HomeRoute.Root,
    val dmConversationOpen: Boolean = false,
    val messages: List<NorvaTorMessage> = emptyList(),
    val messagesLoading: Boolean = false,
    val loadingOlderMessages: Boolean = false,
    val hasMoreMessages: Boolean = true,
    val attachments: List<NorvaTorPendingAttachment> = emptyList(),
    val importingAttachments: Boolean = false,
    val typingUsers: Map<String, String> = emptyMap(),
    val unreadChannels: Set<String> = emptySet(),
    val presences: Map<String, String> = emptyMap(),
    val friendActivities: Map<String, List<NorvaTorFriendActivity>> = emptyMap(),
    val incomingCallChannelId: String? = null,
    val pendingInvite: String? = null,
    val voicePreferences: NorvaTorVoicePreferences = NorvaTorVoicePreferences(),
    val voiceAudioRoutes: List<NorvaTorAudioRoute> = emptyList(),
    val composerText: String = "",
    val replyTarget: NorvaTorMessageReference? = null,
    val editingMessageId: String? = null,
    val selectedMessageId: String? = null,
    val forwardingMessageId: String? = null,
    val attachmentSheetVisible: Boolean = false,
    val emojiPickerVisible: Boolean = false,
    val expressionTab: NorvaTorExpressionTab = NorvaTorExpressionTab.Emoji,
    val expressionSearchQuery: String = "",
    val expressionLoading: Boolean = false,
    val expressionError: String? = null,
    val expressionGifs: List<NorvaTorTenorGif> = emptyList(),
    val expressionStickers: List<NorvaTorGuildSticker> = emptyList(),
    val selectedSticker: NorvaTorGuildSticker? = null,
    val detailsVisible: Boolean = false,
    val explorer: NorvaTorExplorerState = NorvaTorExplorerState(),
    val channelError: String? = null,
    val gatewayStatus: NorvaTorGatewayStatus = NorvaTorGatewayStatus(),
    val knownUsers: Map<String, NorvaTorUser> = emptyMap(),
    val voiceStates: Map<String, NorvaTorVoiceState> = emptyMap(),
    val voiceSession: NorvaTorVoiceSessionState = NorvaTorVoiceSessionState(),
    val joinVoiceMuted: Boolean = false,
    val voicePanelExpanded: Boolean = false,
    val voiceControlsSheetVisible: Boolean = false,
    val focusedVoiceTrackKey: String? = null,
    val voiceShowSelfPreview: Boolean = true,
    val screenShareWarningVisible: Boolean = false,
    val screenShareCountdown: Int? = null,
    val screenCaptureRequestToken: Int = 0,
    val updateManifest: UpdateManifest? = null,
    val updatePromptVisible: Boolean = false,
    val updateStatusText: String = "",
    val updateFeedbackMessage: String? = null,
    val checkingUpdates: Boolean = false,
    val pendingCrashReportCount: Int = 0,
    val crashReportPromptVisible: Boolean = false,
    val sendingCrashReports: Boolean = false,
    val crashReportError: String? = null,
    val voiceRecording: NorvaTorVoiceRecordingState = NorvaTorVoiceRecordingState(),
    val friendSearchQuery: String = "",
    val selectedFriendUserId: String? = null,
    val selectedFriendProfile: NorvaTorUserProfile? = null,
    val friendProfileLoading: Boolean = false,
    val friendProfileError: String? = null,
    val addFriendDialogVisible: Boolean = false,
    val addFriendInput: String = "",
    val addFriendMessage: String? = null,
    val inviteFriendUserId: String? = null,
    val profileEditorVisible: Boolean = false,
    val profileDraftDisplayName: String = "",
    val profileDraftBio: String = "",
    val profileAvatarChange: NorvaTorProfileImageChange? = null,
    val profileBannerChange: NorvaTorProfileImageChange? = null,
    val profileImageLoading: Boolean = false,
    val profileSaving: Boolean = false,
    val profileError: String? = null,
    val profileEditGeneration: Long = 0,
    val presenceSettings: NorvaTorPresenceSettings = NorvaTorPresenceSettings(),
    val presenceEditorVisible: Boolean = false,
    val presenceSaving: Boolean = false,
    val presenceError: String? = null,
    val relationshipBusyUserId: String? = null,
    val relationshipError: String? = null,
    val busyMessageActions: Set<String> = emptySet(),
    val appVisible: Boolean = false,
    val isSending: Boolean = false,
    val editingMessageContent: String? = null,
    val editingMessageAttachments: List<NorvaTorPendingAttachment>? = null,
    val statusMessage: String? = null,
    val messageActionError: String? = null,
)
