package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoicePreferences
import ru.norvator.app.core.NorvaTorVoiceSessionState

/** The video track a tile shows, and the view that draws it. */
internal typealias VideoTrackRef = VideoTrack
internal typealias VideoRenderer = TextureViewRenderer

/** One tile per participant, its screen share first when it has one, else its camera. */
internal fun voiceGridTiles(session: NorvaTorVoiceSessionState, showSelf: Boolean): List<VoiceGridTile> =
    session.participants.filter { showSelf || !it.isLocal }.map { participant ->
        val key = participant.connectionId ?: participant.identity
        val track = participant.screenTrack?.let { VoiceTrackRef("$key:screen", participant, it, VoiceTrackKind.Screen, false) }
            ?: participant.cameraTrack?.let { VoiceTrackRef("$key:camera", participant, it, VoiceTrackKind.Camera, participant.isLocal) }
        VoiceGridTile(key, participant, track)
    }

/**
 * A participant in the grid: its video when a track is attached, its name, speaking and muted marks;
 * a tap selects (focuses) it, a long press opens it fullscreen; a remote stream can be watched.
 */
@Composable
internal fun VoiceGridParticipantTile(
    tile: VoiceGridTile,
    rtcRoom: Room?,
    isSelectedTile: Boolean,
    onToggleSelect: () -> Unit,
    onOpenFullscreen: () -> Unit,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    canStopWatchingStream: Boolean,
    onWatchStream: () -> Unit,
    onStopWatchingStream: () -> Unit,
) {
    val participant = tile.participant
    Card(
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f).padding(4.dp).testTag("voice-tile-${tile.key}")
            .clickable(onClick = onToggleSelect),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelectedTile) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            val track = tile.trackRef?.track
            if (track != null && rtcRoom != null) {
                val renderer = remember { mutableStateOf<VideoRenderer?>(null) }
                AndroidView(
                    factory = { context -> VideoRenderer(context).also { onPrepareRenderer(it); renderer.value = it } },
                    modifier = Modifier.fillMaxSize(),
                )
                DisposableEffect(track, renderer.value) {
                    val view = renderer.value
                    view?.setMirror(tile.trackRef.mirror)
                    view?.let { onAttachRenderer(track, it) }
                    onDispose { view?.let { onDetachRenderer(track, it) } }
                }
            }
            Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                Text(
                    participant.displayName + (if (participant.isMuted) " · MIC OFF" else "") +
                        (if (participant.isSpeaking) " · " + l10n("говорит") else ""),
                    modifier = Modifier.testTag("voice-tile-name-${tile.key}"),
                )
                if (participant.isScreenShareEnabled) Text("LIVE", color = MaterialTheme.colorScheme.error)
            }
            Row(Modifier.align(Alignment.TopEnd)) {
                if (participant.isScreenShareEnabled && !participant.isLocal) {
                    if (canStopWatchingStream) {
                        TextButton(onClick = onStopWatchingStream, modifier = Modifier.testTag("voice-stop-watching")) { Text(l10n("Закрыть трансляцию")) }
                    } else {
                        TextButton(onClick = onWatchStream, modifier = Modifier.testTag("voice-watch-${tile.key}")) { Text(l10n("Открыть трансляцию")) }
                    }
                }
                TextButton(onClick = onOpenFullscreen) { Text("⛶") }
            }
        }
    }
}

/** The call's top bar: the channel, its connection state and the collapse button. */
@Composable
internal fun VoiceCallTopBar(session: NorvaTorVoiceSessionState, onCollapse: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onCollapse, modifier = Modifier.testTag("voice-collapse")) { Text("⌄") }
        Column(Modifier.weight(1f)) {
            Text(session.channelName.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(session.connectionState.name, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("voice-connection"))
        }
    }
}

/** The in-call buttons: microphone, sound, camera, camera facing, screen share, more, hang up. */
@Composable
internal fun VoiceCallControls(
    session: NorvaTorVoiceSessionState,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onRequestScreenShare: () -> Unit,
    onStopScreenShare: () -> Unit,
    onOpenSheet: () -> Unit,
    onLeave: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        TextButton(onClick = onToggleMute, modifier = Modifier.testTag("voice-mute")) { Text(if (session.selfMuted) "🔇" else "🎙") }
        TextButton(onClick = onToggleDeafen, modifier = Modifier.testTag("voice-deafen")) { Text(if (session.selfDeafened) "🔕" else "🔔") }
        TextButton(onClick = onToggleCamera, modifier = Modifier.testTag("voice-camera")) { Text(if (session.selfVideo) "📷" else "🚫") }
        if (session.selfVideo) TextButton(onClick = onSwitchCamera, modifier = Modifier.testTag("voice-switch-camera")) { Text("🔄") }
        if (session.selfStreaming) {
            TextButton(onClick = onStopScreenShare, modifier = Modifier.testTag("voice-stop-share")) { Text(l10n("Остановить")) }
        } else {
            TextButton(onClick = onRequestScreenShare, modifier = Modifier.testTag("voice-share")) { Text("🖥") }
        }
        TextButton(onClick = onOpenSheet, modifier = Modifier.testTag("voice-more")) { Text("⋯") }
        TextButton(onClick = onLeave, modifier = Modifier.testTag("voice-leave")) { Text("📞", color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The active-call screen: top bar, the participants' grid (VoiceTilesGridContent), the restart
 * notice, and the controls; the persistent controls sheet when it is open.
 */
@Composable
internal fun NorvaTorActiveVoiceChannelScreen(viewModel: NorvaTorViewModel, state: NorvaTorUiState, requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit) {
    val session = state.voiceSession
    val selectedTileKey = remember { mutableStateOf(state.focusedVoiceTrackKey) }
    val fullscreenTileKey = remember { mutableStateOf<String?>(null) }
    val chromeVisible = remember { mutableStateOf(true) }
    val chatVisible = remember { mutableStateOf(false) }
    val tiles = voiceGridTiles(session, state.voiceShowSelfPreview)
    val shown = fullscreenTileKey.value?.let { key -> tiles.filter { it.key == key } }?.takeIf { it.isNotEmpty() } ?: tiles
    val grid = VoiceTilesGridContent(
        tiles = shown,
        session = session,
        onPrepareRenderer = viewModel::prepareVoiceRenderer,
        onAttachRenderer = viewModel::attachVoiceRenderer,
        onDetachRenderer = viewModel::detachVoiceRenderer,
        onStopWatchingStream = StopWatchingScreenShareAction(viewModel),
        selectedTileKey = selectedTileKey,
        onFocusTrack = SetFocusedVoiceTrackRef(viewModel),
        fullscreenTileKey = fullscreenTileKey,
        chromeVisible = chromeVisible,
        onWatchStream = VoiceParticipantWatchHandler(WatchVoiceScreenShareRef(viewModel)),
    )
    Column(Modifier.fillMaxSize().testTag("voice-active")) {
        VoiceCallTopBar(session) {
            if (fullscreenTileKey.value != null) fullscreenTileKey.value = null else viewModel.setVoicePanelExpanded(false)
        }
        if (session.screenShareRestartRequired) {
            Text(l10n("Трансляция прервана. Начните её заново."), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
        }
        session.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        LazyVerticalGrid(GridCells.Adaptive(160.dp), Modifier.weight(1f).fillMaxWidth(), content = grid)
        VoiceCallControls(
            session = session,
            onToggleMute = ToggleVoiceMuteRef(viewModel),
            onToggleDeafen = ToggleVoiceDeafenRef(viewModel),
            onToggleCamera = ToggleVoiceCameraAction(requestVoicePermissionAction),
            onSwitchCamera = SwitchVoiceCameraFacingRef(viewModel),
            onRequestScreenShare = RequestScreenShareRef(viewModel),
            onStopScreenShare = viewModel::stopScreenShare,
            onOpenSheet = { viewModel.setVoiceControlsSheetVisible(true) },
            onLeave = LeaveVoiceChannelRef(viewModel),
        )
    }
    if (state.voiceControlsSheetVisible) {
        AlertDialog(
            onDismissRequest = { viewModel.setVoiceControlsSheetVisible(false) },
            modifier = Modifier.testTag("voice-controls-sheet"),
            title = { Text(session.channelName.orEmpty()) },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(l10n("Показывать своё видео"), Modifier.weight(1f))
                        Switch(state.voiceShowSelfPreview, { ToggleVoiceShowSelfPreviewRef(viewModel)() }, Modifier.testTag("voice-self-preview"))
                    }
                    TextButton(onClick = remember { ShowChatAction(chatVisible) }, modifier = Modifier.testTag("voice-open-chat")) { Text(l10n("Чат комнаты")) }
                    TextButton(onClick = OpenVoiceSettingsRef(viewModel)) { Text(l10n("Голос и видео")) }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.setVoiceControlsSheetVisible(false) }) { Text(l10n("Закрыть")) } },
        )
    }
    if (chatVisible.value) session.channelId?.let { NorvaTorVoiceChatSheet(it) { chatVisible.value = false } }
}

/** The call in one row under the workspace: channel, microphone, sound, hang up; a tap expands it. */
@Composable
internal fun NorvaTorCompactVoicePanel(
    session: NorvaTorVoiceSessionState,
    onExpand: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onLeave: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(4.dp).testTag("voice-compact").clickable(onClick = onExpand)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(session.channelName.orEmpty(), style = MaterialTheme.typography.titleSmall)
                Text(session.connectionState.name, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onToggleMute, modifier = Modifier.testTag("voice-compact-mute")) { Text(if (session.selfMuted) "🔇" else "🎙") }
            TextButton(onClick = onToggleDeafen) { Text(if (session.selfDeafened) "🔕" else "🔔") }
            TextButton(onClick = onLeave, modifier = Modifier.testTag("voice-compact-leave")) { Text("📞", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** A voice channel not joined yet: who is in it, join muted, join (and watch its stream). */
@Composable
internal fun NorvaTorVoiceChannelJoinPane(
    state: NorvaTorUiState,
    channel: NorvaTorChannel,
    onSetJoinVoiceMuted: (Boolean) -> Unit,
    onJoin: () -> Unit,
    onJoinAndFocusStream: () -> Unit,
) {
    val inChannel = state.voiceStates.values.filter { it.channelId == channel.id }
    Column(Modifier.fillMaxSize().padding(16.dp).testTag("voice-join-pane"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(channel.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
        inChannel.forEach { Text(state.knownUsers[it.userId]?.displayName ?: it.userId) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(l10n("Войти без микрофона"), Modifier.weight(1f))
            Switch(state.joinVoiceMuted, onSetJoinVoiceMuted, Modifier.testTag("voice-join-muted"))
        }
        TextButton(onClick = onJoin, modifier = Modifier.testTag("voice-join")) { Text(l10n("Присоединиться")) }
        if (inChannel.any { it.selfStream }) {
            TextButton(onClick = onJoinAndFocusStream, modifier = Modifier.testTag("voice-join-stream")) { Text(l10n("Открыть трансляцию")) }
        }
    }
}

/** The screen-share warning, then the 3-2-1 countdown before the system prompt. */
@Composable
internal fun NorvaTorScreenShareWarning(viewModel: NorvaTorViewModel, state: NorvaTorUiState) {
    if (state.screenShareWarningVisible) {
        AlertDialog(
            onDismissRequest = DismissScreenShareWarningAction(viewModel),
            modifier = Modifier.testTag("screen-share-warning"),
            text = { Text(l10n("Все, кто в звонке, увидят ваш экран, включая уведомления.")) },
            confirmButton = { TextButton(onClick = ConfirmScreenShareWarningAction(viewModel), modifier = Modifier.testTag("screen-share-continue")) { Text(l10n("Продолжить")) } },
            dismissButton = { TextButton(onClick = DismissScreenShareWarningAction(viewModel)) { Text(l10n("Не сейчас")) } },
        )
    }
    state.screenShareCountdown?.let { second ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("$second", style = MaterialTheme.typography.displayLarge, modifier = Modifier.testTag("screen-share-countdown"))
        }
    }
    NorvaTorScreenCaptureLauncher(viewModel, state.screenCaptureRequestToken)
}

/** A call ringing in: answer (through the permission dispatcher) or decline. */
@Composable
internal fun NorvaTorIncomingCallDialog(
    state: NorvaTorUiState,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
) {
    val channelId = state.incomingCallChannelId ?: return
    val channel = state.dmChannels.firstOrNull { it.id == channelId }
    AlertDialog(
        onDismissRequest = onDecline,
        modifier = Modifier.testTag("incoming-call"),
        title = { Text(l10n("Входящий звонок")) },
        text = { Text(channel?.name.orEmpty()) },
        confirmButton = { TextButton(onClick = onAnswer, modifier = Modifier.testTag("incoming-call-answer")) { Text(l10n("Ответить")) } },
        dismissButton = { TextButton(onClick = onDecline, modifier = Modifier.testTag("incoming-call-decline")) { Text(l10n("Отклонить")) } },
    )
}

/** Voice and video settings: the capture filters, ducking, own video and the audio output. */
@Composable
internal fun VoiceVideoSettingsPane(
    state: NorvaTorUiState,
    onUpdatePreferences: (NorvaTorVoicePreferences) -> Unit,
    onToggleShowSelfPreview: () -> Unit,
    onSelectAudioRoute: (String?) -> Unit,
) {
    val preferences = state.voicePreferences
    @Composable
    fun Toggle(tag: String, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(l10n(label), Modifier.weight(1f))
            Switch(checked, onChange, Modifier.testTag(tag))
        }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp).testTag("voice-settings"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Toggle("voice-noise-suppression", "Шумоподавление", preferences.noiseSuppression) { onUpdatePreferences(preferences.copy(noiseSuppression = it)) }
        Toggle("voice-echo-cancellation", "Эхоподавление", preferences.echoCancellation) { onUpdatePreferences(preferences.copy(echoCancellation = it)) }
        Toggle("voice-auto-gain", "Автоматическая регулировка усиления", preferences.autoGainControl) { onUpdatePreferences(preferences.copy(autoGainControl = it)) }
        Toggle("voice-ducking", "Приглушать трансляции, когда говорят", preferences.streamDucking) { onUpdatePreferences(preferences.copy(streamDucking = it)) }
        Toggle("voice-show-self", "Показывать своё видео", state.voiceShowSelfPreview) { onToggleShowSelfPreview() }
        if (state.voiceAudioRoutes.isNotEmpty()) Text(l10n("Вывод звука"), style = MaterialTheme.typography.titleSmall)
        state.voiceAudioRoutes.forEach { route ->
            TextButton(onClick = { onSelectAudioRoute(route.id) }, modifier = Modifier.testTag("voice-route-${route.id}")) {
                Text((if (route.selected) "● " else "○ ") + route.name)
            }
        }
    }
}
