/*
 * Holds the app's whole screen state in one MutableStateFlow of NorvaTorUiState and turns user
 * actions into copies of it, with network work run in viewModelScope. Startup runs initialize: it
 * fetches bootstrap data, reads the stored session and, when there is one, calls loadHome. The
 * sign-in paths (login, register, submitTotp) also end in loadHome, which fills the home state and
 * then starts the gateway, the voice collectors and favourites sync, in that order. Channel and
 * server actions clear the selection first, then fetch and fill it; a 401 from any of them goes
 * through logout. logout clears the session, bumps sessionGeneration and rebuilds the state,
 * keeping only the account-independent fields.
 */
package ru.norvator.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import android.content.Intent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGateway
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.core.NorvaTorVoiceFeedbackPlayer
import ru.norvator.app.core.NorvaTorVoiceManager
import ru.norvator.app.core.NorvaTorVoiceMessageRecorder
import ru.norvator.app.core.NorvaTorVoicePreferences
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.core.parseVoiceState
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.NorvaTorLoginResult
import ru.norvator.app.core.NorvaTorPendingAttachment
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.data.MainTab
import ru.norvator.app.push.NorvaTorPushDelivery
import ru.norvator.app.push.NorvaTorPushEvent
import ru.norvator.app.push.NorvaTorPushSession
import ru.norvator.app.runtime.DiscoruRuntime
import ru.norvator.app.updates.AppUpdater

/**
 * Every change goes through _uiState.update with copy, which retries its lambda against the latest
 * value, so coroutines that finish together don't overwrite each other's fields.
 */
class NorvaTorViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = NorvaTorApi()
    internal val sessionStore = NorvaTorSessionStore(application)
    private val loginIdentifierStore = NorvaTorLoginIdentifierStore(application)

    /**
     * The email field starts with the identifier loginIdentifierStore holds; login stores
     * form.email there only after a successful sign-in.
     */
    internal val _uiState = MutableStateFlow(NorvaTorUiState(authForm = AuthFormState(email = loginIdentifierStore.read())))
    val uiState: StateFlow<NorvaTorUiState> = _uiState.asStateFlow()

    /**
     * Bumped whenever the session changes, so results of requests begun under an earlier session
     * are dropped.
     */
    internal var sessionGeneration = 0L
    internal val attachmentDrafts = mutableMapOf<String, List<NorvaTorPendingAttachment>>()
    internal val editingDrafts = mutableMapOf<String, Pair<String, List<NorvaTorPendingAttachment>>>()
    internal val channelDrafts = mutableMapOf<String, String>()

    /** The live connection; NorvaTorViewModelGateway.kt opens it, closes it and hands its dispatches on. */
    internal val gateway = NorvaTorGateway(api)
    internal var gatewayJobs: Job? = null
    internal val typingTimers = mutableMapOf<String, Job>()

    /** Set once the user put the crash-report prompt off: it stays closed for this process. */
    internal var crashReportPromptDeferred = false

    /** The composer's voice-message recorder; its state is mirrored into voiceRecording. */
    internal val voiceRecorder by lazy {
        // Built on first access; its state collector is launched in viewModelScope at that moment,
        // so voiceRecording stays at its default until the recorder is first used, and the
        // collector ends when the scope is cancelled.
        NorvaTorVoiceMessageRecorder(getApplication()).also { recorder ->
            viewModelScope.launch { recorder.state.collect { value -> _uiState.update { it.copy(voiceRecording = value) } } }
        }
    }

    /** The signed-in user's favourite channels and conversations, kept in step with the server. */
    internal val favoritesSync = NorvaTorFavoritesSync(application, api, viewModelScope)

    /** Numbers the explorer's loads; an answer to any but the latest is dropped. */
    internal var explorerRequest = 0L

    /**
     * voiceFeedback stays null until startVoice has run once, hence the ?. call.
     */
    override fun onCleared() {
        stopGateway()
        voiceFeedback?.close()
    }

    /**
     * initialize only launches a coroutine and returns, so the collectors below start before
     * bootstrap finishes; all of them live as long as viewModelScope.
     */
    init {
        initialize()
        refreshPendingCrashReports(discoverExternal = true)
        viewModelScope.launch { DiscoruRuntime.events.collect(RuntimeEventCollector(this@NorvaTorViewModel)) }
        // A call ringing while the app is in front (the gateway's CALL_UPDATE, through gatewayCall)
        // opens the incoming-call dialog; it closes when that ringing ends.
        viewModelScope.launch { NorvaTorPushDelivery.incomingCall.collect { call -> _uiState.update { it.copy(incomingCallChannelId = call?.channel?.id) } } }
    }

    /**
     * Any edit clears authError, so an old message disappears as soon as the user types.
     */
    fun updateAuth(transform: (AuthFormState) -> AuthFormState) {
        _uiState.update { it.copy(authForm = transform(it.authForm), authError = null) }
    }

    fun switchAuthMode(mode: AuthMode) {
        _uiState.update { it.copy(authMode = mode, authError = null) }
    }

    fun setAuthStage(stage: AuthStage) {
        _uiState.update { it.copy(authStage = stage, authError = null) }
    }

    fun updateComposer(value: String) {
        _uiState.update { it.copy(composerText = value) }
    }

    fun selectPane(pane: HomePane) {
        _uiState.update { it.copy(selectedPane = pane) }
    }

    fun dismissUpdatePrompt() {
        _uiState.update { it.copy(updatePromptVisible = false) }
    }

    /**
     * With no manifest the lambda returns the same state, so nothing is shown and no change is
     * emitted.
     */
    fun showUpdatePrompt() {
        _uiState.update { state ->
            if (state.updateManifest != null) state.copy(updatePromptVisible = true) else state
        }
    }

    /**
     * forceRefresh is passed straight to api.bootstrap. refreshUpdates launches its own coroutine,
     * so the update check doesn't hold up the session load that follows.
     */
    fun initialize(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Declared outside runCatching so onFailure can compare it with the token stored at
            // failure time. For example, if A is read here and a sign-in saves B before loadHome
            // fails with 401, readToken returns B, which is not A, and the new session is kept.
            var storedToken: String? = null
            runCatching {
                _uiState.update { it.copy(bootstrapping = true, startupError = null) }
                AppUpdater.schedulePeriodicChecks(getApplication())
                val bootstrap = api.bootstrap(forceRefresh)
                _uiState.update { it.copy(bootstrap = bootstrap) }
                refreshUpdates(force = false)

                val token = sessionStore.readToken().also { storedToken = it }
                val userId = sessionStore.readUserId()
                // No complete stored session means the sign-in screen: bootstrapping is cleared
                // and return@launch leaves the coroutine, so onFailure never runs.
                if (token.isNullOrBlank() || userId.isNullOrBlank()) {
                    _uiState.update { it.copy(bootstrapping = false) }
                    return@launch
                }

                // Any failure inside loadHome lands in onFailure below: a 401 (the stored session is
                // over) signs out to the sign-in screen, as handleChannelFailure does, unless a
                // sign-in stored another session meanwhile; any other failure shows as a
                // screen-level error with its retry.
                loadHome(token = token, initialUserId = userId)
            }.onFailure {
                if (it is NorvaTorApiException && it.statusCode == 401) {
                    if (sessionStore.readToken() == storedToken) logout()
                } else {
                    _uiState.update { state -> state.copy(bootstrapping = false, startupError = it.userFacingMessage()) }
                }
            }
        }
    }

    /**
     * Blank fields are caught here without a request. The form is read once, so edits made while
     * the request runs are not used.
     */
    fun login() {
        val form = _uiState.value.authForm
        if (form.email.isBlank() || form.password.isBlank()) {
            _uiState.update { it.copy(authError = "Enter email and password.") }
            return
        }

        viewModelScope.launch {
            runCatching {
                _uiState.update { it.copy(isWorking = true, authError = null) }
                // Success signs in directly. MfaRequired either throws or moves the screen to the
                // TOTP stage and keeps the ticket for submitTotp.
                when (val result = api.login(form.email, form.password)) {
                    is NorvaTorLoginResult.Success -> {
                        // The session is saved before loadHome, so initialize finds it after a
                        // restart even if the home load fails. The identifier is stored only here,
                        // after the server accepted it.
                        sessionStore.save(result.token, result.userId)
                        loginIdentifierStore.save(form.email)
                        loadHome(token = result.token, initialUserId = result.userId)
                    }

                    is NorvaTorLoginResult.MfaRequired -> {
                        // Only TOTP challenges can be completed here. Any other MFA type is thrown
                        // so onFailure shows it as an auth error and clears isWorking.
                        if (!result.totp) {
                            throw IOException("This account requires an MFA flow that is not available in the current Android build.")
                        }
                        // isWorking is cleared here because this branch doesn't reach loadHome,
                        // which otherwise clears it.
                        _uiState.update {
                            it.copy(
                                isWorking = false,
                                authMode = AuthMode.Totp,
                                authStage = AuthStage.Totp,
                                authError = null,
                                pendingMfaTicket = result.ticket,
                            )
                        }
                    }
                }
            }.onFailure {
                _uiState.update { state -> state.copy(isWorking = false, authError = it.userFacingMessage()) }
            }
        }
    }

    /**
     * Checks run in order: the five required fields first, then consent. Each failure sets its own
     * authError and sends nothing.
     */
    fun register() {
        val form = _uiState.value.authForm
        if (
            form.email.isBlank() ||
            form.password.isBlank() ||
            form.username.isBlank() ||
            form.displayName.isBlank() ||
            form.dateOfBirth.isBlank()
        ) {
            _uiState.update { it.copy(authError = "Fill in the required registration fields.") }
            return
        }
        if (!form.consent) {
            _uiState.update {
                it.copy(
                    authError = l10n("Примите условия использования и политику конфиденциальности."),
                )
            }
            return
        }

        viewModelScope.launch {
            runCatching {
                _uiState.update { it.copy(isWorking = true, authError = null) }
                // A blank beta code is sent as null; every other field is passed as typed.
                val payload = NorvaTorRegisterRequest(
                    email = form.email,
                    username = form.username,
                    globalName = form.displayName,
                    password = form.password,
                    dateOfBirth = form.dateOfBirth,
                    betaCode = form.betaCode.takeIf { it.isNotBlank() },
                    consent = form.consent,
                )
                val result = api.register(payload)
                sessionStore.save(result.token, result.userId)
                loadHome(token = result.token, initialUserId = result.userId)
            }.onFailure {
                _uiState.update { state -> state.copy(isWorking = false, authError = it.userFacingMessage()) }
            }
        }
    }

    /**
     * The ticket comes from the MfaRequired branch of login. Without it, or with an empty code,
     * only an error is shown.
     */
    fun submitTotp() {
        val ticket = _uiState.value.pendingMfaTicket
        val code = _uiState.value.authForm.totpCode
        if (ticket.isNullOrBlank() || code.isBlank()) {
            _uiState.update { it.copy(authError = "Enter the verification code.") }
            return
        }

        viewModelScope.launch {
            runCatching {
                _uiState.update { it.copy(isWorking = true, authError = null) }
                val result = api.loginTotp(ticket, code)
                sessionStore.save(result.token, result.userId)
                loadHome(token = result.token, initialUserId = result.userId)
            }.onFailure {
                _uiState.update { state -> state.copy(isWorking = false, authError = it.userFacingMessage()) }
            }
        }
    }

    /**
     * Leaves any open server and selects the first direct-message channel, or none when the list
     * is empty.
     */
    fun selectDirectMessages() {
        val firstDmChannelId = _uiState.value.dmChannels.firstOrNull()?.id
        _uiState.update {
            it.copy(
                selectedPane = HomePane.Chat,
                selectedTab = MainTab.Messages,
                dmConversationOpen = false,
                selectedGuildId = null,
                guildChannels = emptyList(),
                selectedChannelId = firstDmChannelId,
                messages = emptyList(),
                channelError = null,
            )
        }
        // This runs after the update, so refreshCurrentChannel reads the new selectedChannelId.
        // With no DM channels nothing is loaded and messages stay empty.
        firstDmChannelId?.let { refreshCurrentChannel() }
    }

    /**
     * Opens the server on the Servers tab, at channelId when given and present, else at its first
     * text channel.
     */
    fun selectGuild(guildId: String, channelId: String? = null) {
        // Without a token this does nothing. The user id falls back to the stored one, then to an
        // empty string.
        val token = sessionStore.readToken() ?: return
        val currentUserId = (_uiState.value.currentUser?.id ?: sessionStore.readUserId()).orEmpty()
        viewModelScope.launch {
            runCatching {
                // The pane is cleared before the fetch, so the previous server's channels and
                // messages are not shown under the new server.
                _uiState.update {
                    it.copy(
                        messagesLoading = true,
                        selectedPane = HomePane.Chat,
                        selectedTab = MainTab.Servers,
                        dmConversationOpen = false,
                        selectedGuildId = guildId,
                        guildChannels = emptyList(),
                        selectedChannelId = null,
                        messages = emptyList(),
                        hasMoreMessages = true,
                        channelError = null,
                        // The app's message (updateFeedbackMessage) goes once the user moves on to a server or, below, a channel.
                        updateFeedbackMessage = null,
                    )
                }
                val channels = api.fetchGuildChannels(token, guildId)
                // Selection order: the requested id, else the first text channel that isn't a
                // category, else the first channel. For example, with [category C, voice V, text
                // T], a null channelId gives T; channelId V gives V, and because V is not
                // text-based, no messages are fetched.
                val selectedChannel = channels.firstOrNull { it.id == channelId }
                    ?: channels.firstOrNull { it.isTextBased && !it.isCategory }
                    ?: channels.firstOrNull()
                val messages = if (selectedChannel == null || !selectedChannel.isTextBased) {
                    emptyList()
                } else {
                    api.fetchMessages(
                        token = token,
                        channelId = selectedChannel.id,
                        currentUserId = currentUserId,
                    )
                }

                _uiState.update {
                    it.copy(
                        guildChannels = channels,
                        selectedChannelId = selectedChannel?.id,
                        messages = messages,
                        messagesLoading = false,
                        channelError = null,
                    )
                }
            }.onFailure {
                handleChannelFailure(it)
            }
        }
    }

    // Servers: create, join, leave, refresh after administration, invite a friend.

    fun createServer(name: String) = launchServerMutation { token -> api.createGuild(token, name) to null }

    /** Takes an invite code or an invite link. */
    fun joinServer(invite: String) = launchServerMutation { token -> api.acceptInvite(token, invite) }

    /**
     * The token is read and isWorking is set synchronously, so the UI reacts before the request.
     * The block gets the token and returns a pair; createServer puts null as the second value. A
     * missing token does nothing.
     */
    private fun launchServerMutation(block: suspend (String) -> Pair<String?, String?>) {
        val token = sessionStore.readToken() ?: return
        _uiState.update { it.copy(isWorking = true, channelError = null) }
        viewModelScope.launch { mutateServer(token, block) }
    }

    /**
     * Removes the server locally. If it was open, the view falls back to direct messages through
     * selectDirectMessages.
     */
    fun handleGuildLeft(guildId: String) {
        _uiState.update { it.copy(guilds = it.guilds.filterNot { guild -> guild.id == guildId }) }
        if (_uiState.value.selectedGuildId == guildId) selectDirectMessages()
    }

    /** Sends the friend a direct message with an invite link to the open server. */
    fun inviteFriendToServer(userId: String) {
        val state = _uiState.value
        val token = sessionStore.readToken() ?: return
        val currentUserId = state.currentUser?.id ?: sessionStore.readUserId() ?: return
        val channel = state.guildChannels.firstOrNull { it.isTextBased && !it.isCategory } ?: return
        viewModelScope.launch {
            runCatching {
                val code = api.createInvite(token, channel.id)
                val dm = api.createPrivateChannel(token, userId)
                api.sendMessage(token, dm.id, "https://app.example/invite/$code", null, currentUserId)
            }.onFailure { handleChannelFailure(it) }
        }
    }

    /**
     * The channel is looked up among DMs when no server is open, else among the server's channels;
     * an unknown id leaves the state untouched.
     */
    fun selectChannel(channelId: String) {
        val state = _uiState.value
        val token = sessionStore.readToken() ?: return
        val currentUserId = (state.currentUser?.id ?: sessionStore.readUserId()).orEmpty()
        val targetChannel = if (state.selectedGuildId == null) {
            state.dmChannels.firstOrNull { it.id == channelId }
        } else {
            state.guildChannels.firstOrNull { it.id == channelId }
        } ?: return

        viewModelScope.launch {
            runCatching {
                _uiState.update {
                    // messagesLoading follows isTextBased, so a channel that is not text-based is
                    // selected without a spinner or a fetch.
                    it.copy(
                        selectedPane = HomePane.Chat,
                        selectedChannelId = channelId,
                        messages = emptyList(),
                        messagesLoading = targetChannel.isTextBased,
                        hasMoreMessages = true,
                        channelError = null,
                        updateFeedbackMessage = null,
                    )
                }
                if (!targetChannel.isTextBased) {
                    _uiState.update { it.copy(messagesLoading = false) }
                    return@launch
                }
                val messages = api.fetchMessages(
                    token = token,
                    channelId = channelId,
                    currentUserId = currentUserId,
                )
                // The result is dropped if the selection moved while the request ran. For example,
                // if A is opened and then B before A's messages arrive, A's list never replaces
                // B's.
                _uiState.update { if (it.selectedChannelId != channelId) it else it.copy(messages = messages, messagesLoading = false) }
            }.onFailure {
                handleChannelFailure(it)
            }
        }
    }

    /**
     * Reloads the open channel's messages. With no token or no selected channel it does nothing.
     */
    fun refreshCurrentChannel() {
        val state = _uiState.value
        val token = sessionStore.readToken() ?: return
        val currentUserId = (state.currentUser?.id ?: sessionStore.readUserId()).orEmpty()
        val channelIdToLoad = state.selectedChannelId ?: return
        viewModelScope.launch {
            runCatching {
                _uiState.update { it.copy(messagesLoading = true, channelError = null) }
                val messages = api.fetchMessages(
                    token = token,
                    channelId = channelIdToLoad,
                    currentUserId = currentUserId,
                )
                // The same guard as selectChannel: a reload for a channel no longer selected is
                // discarded.
                _uiState.update { if (it.selectedChannelId != channelIdToLoad) it else it.copy(messages = messages, messagesLoading = false) }
            }.onFailure {
                handleChannelFailure(it)
            }
        }
    }

    /**
     * The state snapshot, token, trimmed text and user id are captured now and handed to
     * sendMessageTask.
     */
    fun sendMessage() {
        val state = _uiState.value
        val token = sessionStore.readToken() ?: return
        val channelId = state.selectedChannelId ?: return
        val currentUserId = (state.currentUser?.id ?: sessionStore.readUserId()).orEmpty()
        val content = state.composerText.trim()
        // Reads as (blank and (no attachments or editing)) or already sending. For example, blank
        // text with one attachment while not editing goes ahead; blank text while editing returns
        // even with attachments.
        if (content.isBlank() && (state.attachments.isEmpty() || state.editingMessageId != null) || state.isSending) return
        // isSending is set before the launch, so a second tap hits the guard above.
        _uiState.update { it.copy(isSending = true, channelError = null) }
        // sessionGeneration is captured now; logout increments it, so the task can tell whether
        // the session changed while it ran.
        val session = sessionGeneration
        viewModelScope.launch { sendMessageTask(state, token, channelId, content, currentUserId, session) }
    }

    /**
     * The manifest lookup runs on Dispatchers.IO, and a null result means no update. The prompt
     * opens only when force is true and a manifest exists; initialize passes false, so the check
     * at startup only updates the manifest and the status text.
     */
    fun refreshUpdates(force: Boolean) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    checkingUpdates = true,
                    updateStatusText = l10n("Проверяем обновления…"),
                )
            }
            val manifest = withContext(Dispatchers.IO) {
                refreshUpdatesManifest()
            }
            _uiState.update {
                it.copy(
                    checkingUpdates = false,
                    updateManifest = manifest,
                    updatePromptVisible = manifest != null && force,
                    updateStatusText = if (manifest == null) {
                        "You are on the latest Android build."
                    } else {
                        "New version ${manifest.versionName} is available."
                    },
                )
            }
        }
    }

    /**
     * The confirmation is shown through authError, the same field that shows errors on the auth
     * screen.
     */
    fun requestPasswordReset() {
        val email = _uiState.value.authForm.email
        if (email.isBlank()) {
            _uiState.update { it.copy(authError = l10n("Введите email, чтобы сбросить пароль.")) }
            return
        }
        viewModelScope.launch {
            runCatching {
                _uiState.update { it.copy(isWorking = true, authError = null) }
                api.requestPasswordReset(email)
                _uiState.update { it.copy(isWorking = false, authError = l10n("Письмо для сброса пароля отправлено.")) }
            }.onFailure {
                _uiState.update { state -> state.copy(isWorking = false, authError = it.userFacingMessage()) }
            }
        }
    }

    fun showNativeIncomingCall(event: NorvaTorPushEvent) {
        _uiState.update { it.copy(incomingCallChannelId = event.channelId) }
    }

    /**
     * Accept from the call notification: its ringing stops, the conversation opens and its call is joined.
     */
    fun answerNativeIncomingCall(event: NorvaTorPushEvent) {
        // The local call notification is dismissed only when a push session exists; the answer
        // goes ahead either way.
        NorvaTorPushSession.current(getApplication())?.let { NorvaTorPushDelivery.dismissLocalCall(getApplication(), it, event) }
        answerIncomingCall(event.channelId)
    }

    /** Answers the conversation's call (the notification's or the in-app dialog's answer): the dialog closes, the user's own ringing stops, the conversation opens and its call is joined. */
    fun answerIncomingCall(channelId: String) {
        // Stopping the ringing is fire-and-forget, and its failure is swallowed by runCatching.
        // The call is joined with the channel that is selected after openDmConversation; if none
        // matches, the dialog still closes but nothing is joined.
        _uiState.update { it.copy(incomingCallChannelId = null) }
        sessionStore.readToken()?.let { token -> viewModelScope.launch { runCatching { api.stopRingingChannelCall(token, channelId) } } }
        openDmConversation(channelId)
        selectedVoiceChannel()?.let { voiceManager.joinChannel(it, startMuted = false) }
    }

    /**
     * Push action errors reuse updateFeedbackMessage, which is cleared once the user opens a
     * server or channel.
     */
    fun reportPushActionError(message: String) {
        _uiState.update { it.copy(updateFeedbackMessage = message) }
    }

    /**
     * Handles https://app.example/invite/<code> (joins the server and opens it) and
     * https://app.example/channels/<guild id or @me>/<channel id> (opens the channel). Signed out, an
     * invite is kept as the pending invite.
     */
    fun openDeepLink(uri: Uri) {
        // Only the path is read. For example, invite/abc gives ["invite", "abc"]; channels/@me/42
        // opens DM 42; channels/7/42 opens channel 42 of server 7. Any other path is ignored.
        val segments = uri.pathSegments
        val token = sessionStore.readToken()
        when {
            segments.size >= 2 && segments[0] == "invite" -> {
                // Signed out here also covers a token whose loadHome has not finished, since
                // currentUser is still null then; loadHome later accepts the kept invite.
                if (token.isNullOrBlank() || _uiState.value.currentUser == null) {
                    _uiState.update { it.copy(pendingInvite = segments[1]) }
                    return
                }
                viewModelScope.launch {
                    runCatching {
                        // The guild list is fetched again so the joined server appears.
                        // selectGuild then opens it at the returned channel, or at its first text
                        // channel.
                        val (guildId, channelId) = api.acceptInvite(token, segments[1])
                        val guilds = api.fetchGuilds(token)
                        _uiState.update { it.copy(guilds = guilds, pendingInvite = null, selectedTab = MainTab.Servers, dmConversationOpen = false, updateFeedbackMessage = null) }
                        if (guildId != null) selectGuild(guildId, channelId)
                    }.onFailure {
                        // Cancellation is rethrown so that a cancelled scope ends the coroutine
                        // instead of showing up as a feedback message.
                        if (it is CancellationException) throw it
                        _uiState.update { state -> state.copy(updateFeedbackMessage = it.userFacingMessage()) }
                    }
                }
            }
            segments.size >= 3 && segments[0] == "channels" -> {
                if (segments[1] == "@me") {
                    openDmConversation(segments[2])
                } else {
                    _uiState.update { it.copy(selectedTab = MainTab.Servers, dmConversationOpen = false) }
                    selectGuild(segments[1], segments[2])
                }
            }
        }
    }

    /**
     * The token is read before sessionStore.clear so the server logout can still send it.
     */
    fun logout() {
        val token = sessionStore.readToken()
        stopGateway()
        favoritesSync.clear()
        sessionStore.clear()
        voiceManager.leaveChannel()
        // Incremented before the state reset, so work captured under the old value can tell that
        // the session changed.
        sessionGeneration++
        _uiState.update {
            // Resets everything except bootstrap, update info and an invite link kept for the next
            // sign-in, which don't depend on the account.
            NorvaTorUiState(
                bootstrapping = false,
                bootstrap = it.bootstrap,
                pendingInvite = it.pendingInvite,
                updateManifest = it.updateManifest,
                updateStatusText = it.updateStatusText,
            )
        }
        // The server logout runs after the local reset and its failure is ignored, so signing out
        // never waits on the network.
        if (!token.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching { api.logout(token) }
            }
        }
    }

    /**
     * The four fetches run one after another; any exception propagates to the caller's onFailure
     * before the state or the session is touched, so nothing is started.
     */
    private suspend fun loadHome(token: String, initialUserId: String) {
        val me = api.fetchMe(token)
        val guilds = api.fetchGuilds(token)
        val dmChannels = api.fetchPrivateChannels(token)
        val relationships = api.fetchRelationships(token)
        // Keep the previously selected guild only if the user is still a member of it.
        val selectedGuildId = _uiState.value.selectedGuildId?.takeIf { current -> guilds.any { it.id == current } }
        val channels = if (selectedGuildId == null) {
            emptyList()
        } else {
            api.fetchGuildChannels(token, selectedGuildId)
        }
        // Inside a server, the first text channel that isn't a category is chosen, else the first
        // channel; with no server, the first DM is chosen. The previously selected channel is not
        // kept.
        val selectedChannel = if (selectedGuildId != null) {
            channels.firstOrNull { it.isTextBased && !it.isCategory } ?: channels.firstOrNull()
        } else {
            dmChannels.firstOrNull()
        }
        val messages = if (selectedChannel == null || !selectedChannel.isTextBased) {
            emptyList()
        } else {
            api.fetchMessages(token, selectedChannel.id, me.id)
        }

        _uiState.update {
            it.copy(
                bootstrapping = false,
                isWorking = false,
                startupError = null,
                authError = null,
                currentUser = me,
                guilds = guilds,
                dmChannels = dmChannels,
                relationships = relationships,
                guildChannels = channels,
                selectedGuildId = selectedGuildId,
                selectedChannelId = selectedChannel?.id,
                messages = messages,
                messagesLoading = false,
            )
        }
        // The session is saved again, with me.id as the user id when initialUserId is blank. The
        // gateway, voice and favourites start only after all data is loaded.
        sessionStore.save(token, initialUserId.ifBlank { me.id })
        startGateway(token)
        startVoice(token, me)
        favoritesSync.activate(me.id, token)
        // An invite link opened while signed out is accepted now, as when signed in.
        _uiState.value.pendingInvite?.let { invite -> _uiState.update { it.copy(pendingInvite = null) }; joinServer(invite) }
    }

    /**
     * A 401 signs out. Any other failure stops the spinner and shows its message as channelError.
     */
    private fun handleChannelFailure(error: Throwable) {
        if (error is NorvaTorApiException && error.statusCode == 401) {
            logout()
            return
        }
        _uiState.update { it.copy(messagesLoading = false, channelError = error.userFacingMessage()) }
    }

    // Voice: the manager with its gateway, and the members the voice screens call.
    val voiceManager = NorvaTorVoiceManager(getApplication(), gateway)
    /**
     * loadHome runs on every sign-in; this flag keeps the collectors below from being launched
     * twice, while setCurrentUser still runs each time.
     */
    private var voiceCollectorsStarted = false
    /** The call's sounds, made with the voice collectors and closed with the view model. */
    internal var voiceFeedback: NorvaTorVoiceFeedbackPlayer? = null
    private var screenShareCountdownJob: Job? = null

    /**
     * For the signed-in user (startGateway opens the gateway): its voice dispatches reach the
     * manager, and the manager's session, preferences and audio routes are mirrored into the UI state.
     */
    internal fun startVoice(token: String, me: NorvaTorUser) {
        voiceManager.setCurrentUser(me)
        if (!voiceCollectorsStarted) {
            voiceCollectorsStarted = true
            val feedback = NorvaTorVoiceFeedbackPlayer(getApplication()).also { voiceFeedback = it }
            viewModelScope.launch {
                gateway.dispatches.collect { dispatch ->
                    voiceManager.handleGatewayDispatch(dispatch)
                    // Another's message in the call's channel (its room chat).
                    val call = voiceManager.session.value
                    // The incoming-message sound plays only during an active call, for a message
                    // in the call's channel, written by someone other than the current user.
                    if (dispatch.type == "MESSAGE_CREATE" && call.isActive && dispatch.payload.optString("channel_id") == call.channelId &&
                        dispatch.payload.optJSONObject("author")?.optString("id") != _uiState.value.currentUser?.id
                    ) feedback.playIncomingMessage()
                    // voiceStates is keyed by connectionId. A null channelId means the connection
                    // left and is removed; otherwise it is added or replaced. A state without a
                    // connectionId is skipped, and return@collect ends only the handling of this
                    // dispatch.
                    if (dispatch.type == "VOICE_STATE_UPDATE") {
                        val voiceState = parseVoiceState(dispatch.payload)
                        val key = voiceState.connectionId ?: return@collect
                        _uiState.update {
                            it.copy(voiceStates = if (voiceState.channelId == null) it.voiceStates - key else it.voiceStates + (key to voiceState))
                        }
                    }
                }
            }
            viewModelScope.launch {
                // before is read before the update, so follow compares the old session with the
                // new one.
                voiceManager.session.collect { session ->
                    val before = _uiState.value.voiceSession
                    _uiState.update { it.copy(voiceSession = session) }
                    feedback.follow(before, session)
                }
            }
            viewModelScope.launch { voiceManager.preferences.collect { value -> _uiState.update { it.copy(voicePreferences = value) } } }
            viewModelScope.launch { voiceManager.audioRoutes.collect { routes -> _uiState.update { it.copy(voiceAudioRoutes = routes) } } }
            // The voice states of the gateway's READY reach the manager too, not only the later updates.
            viewModelScope.launch { NorvaTorViewModelVoiceStatesFlow(uiState).collect(NorvaTorViewModelVoiceManagerCollector(this@NorvaTorViewModel)) }
            // The names the app knows, DM and group recipients too, reach the participants' tiles, not "User <id>".
            viewModelScope.launch {
                // Builds an id-to-user map from DM recipients, then adds knownUsers, whose entries
                // win on the same id. distinctUntilChanged keeps unrelated state changes from
                // pushing the same map again.
                uiState.map { state -> state.dmChannels.flatMap { it.recipients }.associate { it.id to it.asUser() } + state.knownUsers }
                    .distinctUntilChanged().collect(voiceManager::setKnownUsers)
            }
        }
    }

    /**
     * Plays the sound of each change: connecting and leaving; others joining and leaving once the
     * room's list is known; the own camera and screen share turned on or off.
     */
    private fun NorvaTorVoiceFeedbackPlayer.follow(before: NorvaTorVoiceSessionState, after: NorvaTorVoiceSessionState) {
        // A change in isActive plays only the connect or disconnect sound and stops there. A
        // channel switch plays nothing.
        if (before.isActive != after.isActive) return if (after.isActive) playConnected() else playDisconnected()
        if (!after.isActive || before.channelId != after.channelId) return
        val was = before.participants.filterNot { it.isLocal }.map { it.identity }.toSet()
        val now = after.participants.filterNot { it.isLocal }.map { it.identity }.toSet()
        // Joins chime only when the earlier list was non-empty, so the first fill after connecting
        // is silent. For example, {a} to {a, b} plays joined; empty to {a, b} plays nothing.
        if (before.participants.isNotEmpty() && (now - was).isNotEmpty()) playParticipantJoined()
        if ((was - now).isNotEmpty()) playParticipantLeft()
        if (before.selfVideo != after.selfVideo) if (after.selfVideo) playVideoEnabled() else playVideoDisabled()
        if (before.selfStreaming != after.selfStreaming) if (after.selfStreaming) playScreenShareEnabled() else playScreenShareDisabled()
    }

    /**
     * Looks in DMs first, then the server's channels; returns null when nothing is selected or the
     * id is unknown.
     */
    private fun selectedVoiceChannel(): NorvaTorChannel? {
        val state = _uiState.value
        val selectedId = state.selectedChannelId ?: return null
        return (state.dmChannels + state.guildChannels).firstOrNull { it.id == selectedId }
    }

    fun setJoinVoiceMuted(muted: Boolean) {
        _uiState.update { it.copy(joinVoiceMuted = muted) }
    }

    /**
     * Joins with the user's chosen mute setting and opens the voice panel.
     */
    fun joinSelectedVoiceChannel() {
        val channel = selectedVoiceChannel() ?: return
        voiceManager.joinChannel(channel, _uiState.value.joinVoiceMuted)
        setVoicePanelExpanded(true)
    }

    /** Joins, then watches the first stream running in the channel. */
    fun joinSelectedVoiceChannelAndFocusStream() {
        val channel = selectedVoiceChannel() ?: return
        voiceManager.joinChannel(channel, _uiState.value.joinVoiceMuted)
        setVoicePanelExpanded(true)
        viewModelScope.launch {
            voiceManager.session.first { it.isActive && it.channelId == channel.id }
            _uiState.value.voiceStates.values
                .firstOrNull { it.channelId == channel.id && it.selfStream && it.userId != _uiState.value.currentUser?.id }
                ?.connectionId?.let(::watchVoiceScreenShare)
        }
    }

    /**
     * The countdown is cancelled first so it cannot raise a capture request after leaving.
     */
    fun leaveVoiceChannel() {
        screenShareCountdownJob?.cancel()
        _uiState.update { it.copy(voicePanelExpanded = false, voiceControlsSheetVisible = false, focusedVoiceTrackKey = null, screenShareCountdown = null) }
        voiceManager.leaveChannel()
    }

    fun toggleVoiceMute() = voiceManager.toggleMute()

    fun toggleVoiceDeafen() = voiceManager.toggleDeafen()

    fun toggleVoiceCamera() = voiceManager.toggleCamera()

    fun switchVoiceCameraFacing() = voiceManager.switchCameraFacing()

    fun toggleVoiceShowSelfPreview() {
        _uiState.update { it.copy(voiceShowSelfPreview = !it.voiceShowSelfPreview) }
    }

    fun setVoiceControlsSheetVisible(visible: Boolean) {
        _uiState.update { it.copy(voiceControlsSheetVisible = visible) }
    }

    fun setVoicePanelExpanded(expanded: Boolean) {
        _uiState.update { it.copy(voicePanelExpanded = expanded) }
    }

    fun setFocusedVoiceTrack(key: String?) {
        _uiState.update { it.copy(focusedVoiceTrackKey = key) }
    }

    /** connectionId names the streaming participant's voice state. */
    fun watchVoiceScreenShare(connectionId: String): Boolean {
        val voiceState = _uiState.value.voiceStates[connectionId] ?: return false
        return voiceManager.watchScreenShare(voiceState)
    }

    fun stopWatchingScreenShare() = voiceManager.stopWatchingScreenShare()

    fun requestScreenShare() {
        _uiState.update { it.copy(screenShareWarningVisible = true) }
    }

    fun dismissScreenShareWarning() {
        _uiState.update { it.copy(screenShareWarningVisible = false) }
    }

    /** Counts 3, 2, 1, then raises screenCaptureRequestToken, which launches the system capture prompt. */
    fun confirmScreenShareWarning() {
        _uiState.update { it.copy(screenShareWarningVisible = false) }
        screenShareCountdownJob?.cancel()
        screenShareCountdownJob = viewModelScope.launch {
            for (second in 3 downTo 1) {
                _uiState.update { it.copy(screenShareCountdown = second) }
                delay(1_000)
            }
            _uiState.update { it.copy(screenShareCountdown = null, screenCaptureRequestToken = it.screenCaptureRequestToken + 1) }
        }
    }

    fun startScreenShare(mediaProjectionResultData: Intent) = voiceManager.startScreenShare(mediaProjectionResultData)

    fun stopScreenShare() = voiceManager.stopScreenShare()

    fun prepareVoiceRenderer(renderer: TextureViewRenderer) = voiceManager.prepareRenderer(renderer)

    fun attachVoiceRenderer(track: VideoTrack, renderer: TextureViewRenderer) = voiceManager.attachRenderer(track, renderer)

    fun detachVoiceRenderer(track: VideoTrack, renderer: TextureViewRenderer) = voiceManager.detachRenderer(track, renderer)

    /**
     * Opens the voice settings route and moves to the voice pane together.
     */
    fun openVoiceSettings() {
        _uiState.update { it.copy(route = HomeRoute.VoiceSettings, selectedPane = HomePane.Voice) }
    }

    fun updateVoicePreferences(value: NorvaTorVoicePreferences) = voiceManager.updatePreferences(value)

    fun selectAudioRoute(id: String?) = voiceManager.selectAudioRoute(id)

    /**
     * Calls whatever channel is selected; with none, startCall returns without doing anything.
     */
    fun startCurrentDmAudioCall() = startCall(selectedVoiceChannel(), video = false)

    fun startCurrentDmVideoCall() = startCall(selectedVoiceChannel(), video = true)

    fun startFriendAudioCall(userId: String) = startFriendCall(userId, video = false)

    fun startFriendVideoCall(userId: String) = startFriendCall(userId, video = true)

    /**
     * Gets the private channel with the user. It is put at the front of dmChannels only when
     * missing, so the conversation can be opened and the call placed on it.
     */
    private fun startFriendCall(userId: String, video: Boolean) {
        val token = sessionStore.readToken() ?: return
        viewModelScope.launch {
            runCatching {
                val channel = api.createPrivateChannel(token, userId)
                _uiState.update { state ->
                    state.copy(dmChannels = if (state.dmChannels.any { it.id == channel.id }) state.dmChannels else listOf(channel) + state.dmChannels)
                }
                openDmConversation(channel.id)
                startCall(channel, video)
            }.onFailure { error -> _uiState.update { it.copy(channelError = error.userFacingMessage()) } }
        }
    }

    /** Rings the conversation's other members and joins its call; a video call turns the camera on once connected. */
    private fun startCall(channel: NorvaTorChannel?, video: Boolean) {
        // The call is joined first, unmuted, and then the others are rung. A ring failure is shown
        // as channelError but the call stays joined.
        channel ?: return
        val token = sessionStore.readToken() ?: return
        voiceManager.joinChannel(channel, startMuted = false)
        viewModelScope.launch {
            runCatching { api.ringChannelCall(token, channel.id, emptyList()) }
                .onFailure { error -> _uiState.update { it.copy(channelError = error.userFacingMessage()) } }
            if (video) {
                // Waits until connected in this channel and turns the camera on only if it is off,
                // so a camera that is already on is not switched off.
                val session = voiceManager.session.first { it.isActive && it.channelId == channel.id }
                if (!session.selfVideo) voiceManager.toggleCamera()
            }
        }
    }
}
