/*
 * Draws the voice and video call UI: the join pane of a channel not yet joined, the active-call
 * screen, the compact one-row panel, the incoming-call dialog, the screen-share warning with its
 * countdown and the voice settings pane. voiceGridTiles turns the session's participants into
 * keyed tiles with at most one video track each. The active screen chooses between fullscreen,
 * focused and plain grid layouts by looking up keys held in remembered state, so a tile whose
 * participant left simply stops matching. Video always goes through VoiceVideoSurface, which has
 * the view model prepare, attach and detach a renderer, so rendering follows the composable's
 * lifetime. Camera actions reach the view model only through the permission request function
 * passed in.
 */
package ru.norvator.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import ru.norvator.app.ui.theme.accent
import ru.norvator.app.ui.theme.cardMuted
import ru.norvator.app.ui.theme.classicLightCard
import ru.norvator.app.ui.theme.danger
import ru.norvator.app.ui.theme.lightCard
import ru.norvator.app.ui.theme.mutedText
import ru.norvator.app.ui.theme.norvaTorLegacyOnAccentColor
import ru.norvator.app.ui.theme.night
import ru.norvator.app.ui.theme.panel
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
import androidx.compose.ui.zIndex
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorVoiceConnectionState
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoicePreferences
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.app.runtime.NoiseSuppressionMode

/** The video track a tile shows, and the view that draws it. */
internal typealias VideoTrackRef = VideoTrack
internal typealias VideoRenderer = TextureViewRenderer

/** One tile per participant, its screen share first when it has one, else its camera. */
internal fun voiceGridTiles(session: NorvaTorVoiceSessionState, showSelf: Boolean): List<VoiceGridTile> =
    session.participants.filter { showSelf || !it.isLocal }.map { participant ->
        val key = participant.connectionId ?: participant.identity
        // A screen share wins over the camera, so a participant with both shows only the share.
        // Only the local camera is mirrored, and a screen share never is.
        val track = participant.screenTrack?.let { VoiceTrackRef("$key:screen", participant, it, VoiceTrackKind.Screen, false) }
            ?: participant.cameraTrack?.let { VoiceTrackRef("$key:camera", participant, it, VoiceTrackKind.Camera, participant.isLocal) }
        // A participant with no track gets a tile whose trackRef is null, drawn with its name
        // only.
        VoiceGridTile(key, participant, track)
    }

/** The call's connection state in the UI's words. */
internal fun voiceConnectionLabel(state: NorvaTorVoiceConnectionState): String = when (state) {
    // Every state not listed below falls to the connecting label.
    NorvaTorVoiceConnectionState.Connected -> l10n("Подключено")
    NorvaTorVoiceConnectionState.Reconnecting -> l10n("Повторное подключение")
    NorvaTorVoiceConnectionState.Failed -> l10n("Не удалось подключиться")
    NorvaTorVoiceConnectionState.Disconnected -> l10n("Не подключено")
    else -> l10n("Подключение…")
}

/** Draws a video track into a renderer view, attached while shown and detached when it goes. */
@Composable
private fun VoiceVideoSurface(
    ref: VoiceTrackRef,
    modifier: Modifier,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
) {
    // The view is held in state so the effect below runs again once the factory has created it; on
    // the first composition it is still null.
    val renderer = remember { mutableStateOf<VideoRenderer?>(null) }
    // The factory runs once per AndroidView, and onPrepareRenderer sees the view before the effect
    // can attach a track to it.
    AndroidView(factory = { context -> VideoRenderer(context).also { onPrepareRenderer(it); renderer.value = it } }, modifier = modifier)
    // Keyed on the track and the view: a new track first disposes the old key, which detaches the
    // old track from the view captured then, and only after that attaches the new one.
    DisposableEffect(ref.track, renderer.value) {
        val view = renderer.value
        // Mirroring is set on every attach because a reused view can switch from a local camera to
        // a remote track.
        view?.setMirror(ref.mirror)
        view?.let { onAttachRenderer(ref.track, it) }
        onDispose { view?.let { onDetachRenderer(ref.track, it) } }
    }
}

/**
 * A participant in the grid: its video when a track is attached, its name, speaking and muted marks;
 * a tap selects (focuses) it, the corner button opens it fullscreen; a remote stream can be watched.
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
    // Tapping the card toggles selection, while fullscreen has its own corner button, so the two
    // gestures never clash.
    val participant = tile.participant
    // On the accent of a selected tile, the name and marks take the colour drawn on the accent.
    val onTile = if (isSelectedTile) norvaTorLegacyOnAccentColor(classicLightCard) else lightCard
    Card(
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f).padding(4.dp).testTag("voice-tile-${tile.key}")
            .clickable(onClick = onToggleSelect),
        colors = CardDefaults.cardColors(containerColor = if (isSelectedTile) accent else panel),
    ) {
        Box(Modifier.fillMaxSize()) {
            // Video needs both a track and a room; without either, only the name and marks are
            // drawn over the card colour.
            if (tile.trackRef != null && rtcRoom != null) {
                VoiceVideoSurface(tile.trackRef, Modifier.fillMaxSize(), onPrepareRenderer, onAttachRenderer, onDetachRenderer)
            }
            Row(Modifier.align(Alignment.BottomStart), verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink while the speaking and muted
                // marks stay visible.
                Box(Modifier.weight(1f, fill = false)) { VoiceGridParticipantNameText(tile, onTile) }
                if (participant.isSpeaking) Text(l10n("говорит"), color = onTile, modifier = Modifier.testTag("voice-tile-speaking-${tile.key}"))
                // The muted mark is drawn by NorvaTorVoiceUiLambda17, the same composable the
                // audio-only card uses.
                if (participant.isMuted) NorvaTorVoiceUiLambda17()
            }
            Row(Modifier.align(Alignment.TopEnd), verticalAlignment = Alignment.CenterVertically) {
                if (participant.isScreenShareEnabled) NorvaTorVoiceUiLambda16()
                // Only a remote sharer gets the watch button; with canStopWatchingStream the same
                // button stops watching, and its test tag changes with it.
                if (participant.isScreenShareEnabled && !participant.isLocal) {
                    TextButton(
                        onClick = if (canStopWatchingStream) onStopWatchingStream else onWatchStream,
                        modifier = Modifier.testTag(if (canStopWatchingStream) "voice-stop-watching" else "voice-watch-${tile.key}"),
                    ) { StreamWatchButtonLabel(canStopWatchingStream) }
                }
                // The corner button is the only way into fullscreen from the grid.
                TextButton(onClick = onOpenFullscreen, modifier = Modifier.testTag("voice-fullscreen-${tile.key}")) { Text("⛶", color = onTile) }
            }
        }
    }
}

/** A smaller video of a participant beside the focused one; a tap focuses it. */
@Composable
internal fun VoiceThumbnailTrackCard(
    ref: VoiceTrackRef,
    room: Room?,
    isFocused: Boolean,
    onClick: () -> Unit,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
) {
    // Thumbnails have a fixed 120 dp width in the 16:10 ratio of the grid tiles.
    Card(
        modifier = Modifier.width(120.dp).aspectRatio(16f / 10f).padding(4.dp).testTag("voice-thumbnail-${ref.key}").clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (isFocused) accent else panel),
    ) {
        Box(Modifier.fillMaxSize()) {
            // The ref is always present here, so only the room decides whether video is drawn.
            if (room != null) VoiceVideoSurface(ref, Modifier.fillMaxSize(), onPrepareRenderer, onAttachRenderer, onDetachRenderer)
            Text(ref.participant.displayName, color = lightCard, maxLines = 1, modifier = Modifier.align(Alignment.BottomStart).padding(4.dp))
        }
    }
}

/** A participant without video: its initial and name, with the speaking and muted marks. */
@Composable
internal fun VoiceAudioOnlyCard(participant: NorvaTorVoiceParticipant) {
    Card(
        modifier = Modifier.width(120.dp).padding(4.dp).testTag("voice-audio-${participant.identity}"),
        colors = CardDefaults.cardColors(containerColor = if (participant.isSpeaking) accent else panel),
    ) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge letter is the first character of the name, upper-cased.
            AvatarCircle(participant.displayName.take(1).uppercase(), 0xFF6A6EFF, modifier = Modifier.size(40.dp))
            Text(participant.displayName, color = lightCard, maxLines = 1)
            if (participant.isMuted) NorvaTorVoiceUiLambda17()
        }
    }
}

/** A round badge with a letter on a colour given as ARGB. */
@Composable
internal fun AvatarCircle(letter: String, color: Long, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the colour stays inside the circle.
    Box(modifier.clip(CircleShape).background(Color(color)), contentAlignment = Alignment.Center) {
        Text(letter, color = lightCard, fontWeight = FontWeight.Bold)
    }
}

/** One round button of the call dock; active ones stand out in the accent colour. */
@Composable
internal fun CallDockButton(
    icon: ImageVector,
    isActive: Boolean,
    tint: Color = lightCard,
    containerColor: Color = if (isActive) accent else cardMuted,
    onClick: () -> Unit,
) {
    // The test tag uses the icon's name, so dock buttons with different icons get different tags.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).clip(CircleShape).background(containerColor).testTag("call-dock-${icon.name}"),
    ) { Icon(icon, contentDescription = null, tint = tint) }
}

/** A labelled button of the stream viewer's controls. */
@Composable
internal fun VoiceControlButton(label: String, active: Boolean = false, onClick: () -> Unit) {
    // The label goes through l10n here, so callers pass the untranslated text; SheetChip does the
    // same.
    TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(containerColor = if (active) accent else cardMuted)) {
        Text(l10n(label), color = lightCard)
    }
}

/** A chip of a sheet's menu row. */
@Composable
internal fun SheetChip(label: String, onClick: () -> Unit) {
    AssistChip(onClick = onClick, label = { Text(l10n(label)) })
}

/** The call's top bar: back (collapse, or leave fullscreen), the title and who is shown, deafen, participants, invite. */
@Composable
internal fun VoiceCallTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onDeafen: () -> Unit,
    onOpenParticipants: () -> Unit,
    onOpenInvite: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // In the active screen this back button collapses the call panel through
        // setVoicePanelExpanded(false).
        IconButton(onClick = onBack, modifier = Modifier.testTag("voice-collapse")) { ComposableSingletonsNorvaTorVoiceUiKt29.content() }
        Column(Modifier.weight(1f)) {
            Text(title, color = lightCard, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = mutedText, maxLines = 1, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("voice-subtitle"))
        }
        IconButton(onClick = onDeafen, modifier = Modifier.testTag("voice-deafen")) { NorvaTorVoiceUiLambda21() }
        IconButton(onClick = onOpenParticipants, modifier = Modifier.testTag("voice-participants")) { NorvaTorVoiceUiLambda22() }
        IconButton(onClick = onOpenInvite, modifier = Modifier.testTag("voice-invite")) {
            Icon(Icons.Rounded.PersonAdd, contentDescription = l10n("Пригласить в звонок"), tint = lightCard)
        }
    }
}

/** Shown when the system stopped our screen share: it has to be started again. */
@Composable
internal fun VoiceScreenShareRestartNotice(session: NorvaTorVoiceSessionState, modifier: Modifier = Modifier) {
    // Draws nothing at all unless the session reports that the share must be restarted.
    if (!session.screenShareRestartRequired) return
    Text(
        l10n("Трансляция прервана. Начните её заново."),
        color = danger,
        modifier = modifier.padding(8.dp).testTag("voice-restart-notice"),
    )
}

/**
 * One tile over the whole screen: its video (or its name), a tap shows or hides the chrome, back
 * leaves fullscreen; a remote stream can be watched or closed. With showControls the stage draws
 * its own deafen, participants and invite buttons (the chrome draws them otherwise).
 */
@Composable
internal fun VoiceFullscreenStage(
    title: String,
    tile: VoiceGridTile,
    room: Room?,
    showControls: Boolean,
    onSurfaceTap: () -> Unit,
    onExitFullscreen: () -> Unit,
    onOpenParticipants: () -> Unit,
    onDeafen: () -> Unit,
    onOpenInvite: () -> Unit,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    isViewingScreen: Boolean,
    onWatchStream: () -> Unit,
    onStopWatchingStream: () -> Unit,
) {
    // While the stage is composed, system back leaves fullscreen instead of reaching handlers
    // further out.
    BackHandler(onBack = onExitFullscreen)
    // The whole surface takes the tap; the buttons drawn inside handle their own taps first.
    Box(Modifier.fillMaxSize().testTag("voice-stage").clickable(onClick = onSurfaceTap)) {
        // Without a track or a room, a large letter badge and the name stand in for video.
        if (tile.trackRef != null && room != null) {
            VoiceVideoSurface(tile.trackRef, Modifier.fillMaxSize(), onPrepareRenderer, onAttachRenderer, onDetachRenderer)
        } else {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                AvatarCircle(tile.participant.displayName.take(1).uppercase(), 0xFF6A6EFF, modifier = Modifier.size(112.dp))
                VoiceGridParticipantNameText(tile)
            }
        }
        // The stream banner is offered only for a remote participant who is sharing.
        if (!tile.participant.isLocal && tile.participant.isScreenShareEnabled) {
            Row(Modifier.align(Alignment.TopCenter).padding(top = 72.dp), verticalAlignment = Alignment.CenterVertically) {
                NorvaTorVoiceUiLambda23()
                TextButton(
                    onClick = if (isViewingScreen) onStopWatchingStream else onWatchStream,
                    modifier = Modifier.testTag(if (isViewingScreen) "voice-stop-watching" else "voice-watch-${tile.key}"),
                ) { StreamWatchButtonLabel(isViewingScreen) }
            }
        }
        // Without showControls these buttons are left to the chrome drawn around the stage.
        if (showControls) {
            Row(Modifier.align(Alignment.TopEnd)) {
                Text(title, color = lightCard, maxLines = 1, modifier = Modifier.padding(12.dp))
                IconButton(onClick = onDeafen) { NorvaTorVoiceUiLambda21() }
                IconButton(onClick = onOpenParticipants) { NorvaTorVoiceUiLambda22() }
                IconButton(onClick = onOpenInvite) { Icon(Icons.Rounded.PersonAdd, contentDescription = null, tint = lightCard) }
            }
        }
    }
}

/**
 * The persistent controls sheet at the bottom of the call: a handle to drag or tap, the main
 * buttons, and when expanded who is in the call, deafen, own video, the camera switch and the output settings.
 */
@Composable
internal fun VoicePersistentBottomSheetDragAware(
    modifier: Modifier,
    maxHeight: Dp,
    isDirectCall: Boolean,
    selfVideo: Boolean,
    selfMuted: Boolean,
    selfDeafened: Boolean,
    selfStreaming: Boolean,
    showSelfPreview: Boolean,
    participantCount: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCamera: () -> Unit,
    onMute: () -> Unit,
    onOpenChat: () -> Unit,
    onToggleSelfPreview: () -> Unit,
    onOpenOutputSettings: () -> Unit,
    onToggleSheet: () -> Unit,
    onDeafen: () -> Unit,
    onScreenShare: () -> Unit,
    onHangUp: () -> Unit,
    onSwitchCamera: () -> Unit,
) {
    // The collapsed offset is 30 % of the given height in pixels; for example, 600 dp of height
    // gives 180 dp.
    val collapsedOffsetPx = with(LocalDensity.current) { (maxHeight * 0.3f).toPx() }
    val isDragging = remember { mutableStateOf(false) }
    // Keyed on expanded, so a change of expanded resets the offset to 0 or to the collapsed offset
    // and drops any partial drag.
    val dragOffsetPx = remember(expanded) { mutableFloatStateOf(if (expanded) 0f else collapsedOffsetPx) }
    Surface(
        modifier = modifier.fillMaxWidth().testTag("voice-controls-sheet").draggable(
            state = rememberDraggableState(bottomSheetDragHandler(collapsedOffsetPx, isDragging, dragOffsetPx)),
            orientation = Orientation.Vertical,
            onDragStopped = bottomSheetDragEndHandler(collapsedOffsetPx, onExpandedChange, isDragging, dragOffsetPx),
        ),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = panel,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap on the handle calls onToggleSheet instead of dragging.
            Box(Modifier.fillMaxWidth().clickable(onClick = onToggleSheet).testTag("voice-sheet-handle"), contentAlignment = Alignment.Center) { NorvaTorVoiceUiLambda18() }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The active flag reads differently per button: camera on, microphone not muted
                // and screen being shared.
                CallDockButton(if (selfVideo) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, selfVideo, onClick = onCamera)
                CallDockButton(if (selfMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic, !selfMuted, onClick = onMute)
                CallDockButton(Icons.Rounded.ChatBubbleOutline, false, onClick = onOpenChat)
                CallDockButton(Icons.Rounded.ScreenShare, selfStreaming, onClick = onScreenShare)
                // The hang-up button turns the colours around: a danger tint on the light
                // container.
                CallDockButton(Icons.Rounded.CallEnd, false, tint = danger, containerColor = lightCard, onClick = onHangUp)
            }
            if (expanded) {
                // Direct calls leave out the participant count.
                if (!isDirectCall) Text(l10nf("В звонке: %d", participantCount), color = mutedText)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(l10n("Отключить звук"), color = lightCard, modifier = Modifier.weight(1f))
                    Box(Modifier.testTag("voice-sheet-deafen")) { SelfDeafenSwitch(selfDeafened, onDeafen) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(l10n("Показывать своё видео"), color = lightCard, modifier = Modifier.weight(1f))
                    Box(Modifier.testTag("voice-self-preview")) { SelfPreviewSwitch(showSelfPreview, onToggleSelfPreview) }
                }
                TextButton(onClick = onSwitchCamera, modifier = Modifier.testTag("voice-switch-camera")) { Text(l10n("Сменить камеру"), color = lightCard) }
                TextButton(onClick = onOpenChat, modifier = Modifier.testTag("voice-open-chat")) { Text(l10n("Чат комнаты"), color = lightCard) }
                TextButton(onClick = onOpenOutputSettings, modifier = Modifier.testTag("voice-output-settings")) { Text(l10n("Голос и видео"), color = lightCard) }
            }
        }
    }
}

/** The fullscreen stage with its chrome: the lifted content lambda over the call's box. */
@Composable
internal fun BoxWithConstraintsScope.NorvaTorActiveVoiceBoxContentBody(
    title: String,
    activeTile: VoiceGridTile,
    session: NorvaTorVoiceSessionState,
    chromeVisible: MutableState<Boolean>,
    fullscreenTileKey: MutableState<String?>,
    bottomSheetExpanded: MutableState<Boolean>,
    onDeafen: () -> Unit,
    inviteVisible: MutableState<Boolean>,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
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
    // NorvaTorActiveContentBoxLambda is built with every argument and then invoked with this
    // BoxWithConstraintsScope as its receiver.
    NorvaTorActiveContentBoxLambda(
        title, activeTile, session, chromeVisible, fullscreenTileKey, bottomSheetExpanded, onDeafen, inviteVisible,
        onPrepareRenderer, onAttachRenderer, onDetachRenderer, onStopWatchingStream, isDirectCall, showSelfPreview,
        onCamera, onMute, chatVisible, onToggleSelfPreview, onOpenOutputSettings, onScreenShare, onHangUp, onWatchStream, onSwitchCamera,
    )(this)
}

/**
 * The active-call screen. A tile opened fullscreen fills it (NorvaTorActiveVoiceBoxContent);
 * otherwise the top bar, the restart notice, the grid (VoiceTilesGridContent; a selected tile
 * alone, the others in a row under it: ActiveVoiceListContent) and the call dock, with the
 * persistent controls sheet over it while open. Chat and invite open over either.
 */
@Composable
internal fun NorvaTorActiveVoiceChannelScreen(viewModel: NorvaTorViewModel, state: NorvaTorUiState, requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit) {
    val session = state.voiceSession
    // Remembered without a key, so the selection comes from focusedVoiceTrackKey at the first
    // composition only; later changes to that state do not reset it.
    val selectedTileKey = remember { mutableStateOf(state.focusedVoiceTrackKey) }
    // The fullscreen key stays local to this screen; when it no longer matches any tile, the
    // lookup below yields null and the grid returns.
    val fullscreenTileKey = remember { mutableStateOf<String?>(null) }
    val chromeVisible = remember { mutableStateOf(true) }
    val bottomSheetExpanded = remember { mutableStateOf(false) }
    val chatVisible = remember { mutableStateOf(false) }
    val inviteVisible = remember { mutableStateOf(false) }
    val title = session.channelName.orEmpty()
    // A call without a guild counts as a direct call, which hides the participant count in the
    // controls sheet.
    val isDirectCall = session.guildId == null
    // The callback objects are remembered per view model so recomposition passes the same
    // instances down.
    val onFocusTrack = remember(viewModel) { SetFocusedVoiceTrackRef(viewModel) }
    val onWatchStream = remember(viewModel) { VoiceParticipantWatchHandler(WatchVoiceScreenShareRef(viewModel)) }
    val onStopWatchingStream = remember(viewModel) { StopWatchingScreenShareAction(viewModel) }
    val onDeafen = remember(viewModel) { ToggleVoiceDeafenRef(viewModel) }
    val onMute = remember(viewModel) { ToggleVoiceMuteRef(viewModel) }
    // The camera toggle is keyed on the permission function because it goes through the permission
    // request, not straight to the view model.
    val onCamera = remember(requestVoicePermissionAction) { ToggleVoiceCameraAction(requestVoicePermissionAction) }
    val onToggleSelfPreview = remember(viewModel) { ToggleVoiceShowSelfPreviewRef(viewModel) }
    val onOpenOutputSettings = remember(viewModel) { OpenVoiceSettingsRef(viewModel) }
    val onHangUp = remember(viewModel) { LeaveVoiceChannelRef(viewModel) }
    val onSwitchCamera = remember(viewModel) { SwitchVoiceCameraFacingRef(viewModel) }
    // Chosen again on every composition: while streaming the button stops the share, otherwise it
    // goes through RequestScreenShareRef.
    val onScreenShare: () -> Unit = if (session.selfStreaming) viewModel::stopScreenShare else RequestScreenShareRef(viewModel)
    // When voiceShowSelfPreview is off, the local participant gets no tile in any layout.
    val tiles = voiceGridTiles(session, state.voiceShowSelfPreview)
    // Fullscreen comes before focus: a matching fullscreen key replaces the whole grid layout.
    val fullscreenTile = tiles.firstOrNull { it.key == fullscreenTileKey.value }
    Box(Modifier.fillMaxSize().background(night).testTag("voice-active")) {
        if (fullscreenTile != null) {
            NorvaTorActiveVoiceBoxContent(
                title, fullscreenTile, session, chromeVisible, fullscreenTileKey, bottomSheetExpanded, onDeafen, inviteVisible,
                viewModel::prepareVoiceRenderer, viewModel::attachVoiceRenderer, viewModel::detachVoiceRenderer, onStopWatchingStream,
                isDirectCall, state.voiceShowSelfPreview, onCamera, onMute, chatVisible, onToggleSelfPreview, onOpenOutputSettings,
                onScreenShare, onHangUp, onWatchStream, onSwitchCamera,
            )
        } else {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val maxHeight = maxHeight
                // A selected key that matches nothing, for example after that participant left,
                // leaves focused null and the full grid shows.
                val focused = tiles.firstOrNull { it.key == selectedTileKey.value }
                // Identity comparison removes exactly the focused tile; when nothing is focused,
                // the row below is not drawn.
                val others = tiles.filter { it !== focused }
                // With a focused tile the grid holds only that tile, and everyone else moves to
                // the row underneath.
                val grid = VoiceTilesGridContent(
                    tiles = focused?.let(::listOf) ?: tiles,
                    session = session,
                    onPrepareRenderer = viewModel::prepareVoiceRenderer,
                    onAttachRenderer = viewModel::attachVoiceRenderer,
                    onDetachRenderer = viewModel::detachVoiceRenderer,
                    onStopWatchingStream = onStopWatchingStream,
                    selectedTileKey = selectedTileKey,
                    onFocusTrack = onFocusTrack,
                    fullscreenTileKey = fullscreenTileKey,
                    chromeVisible = chromeVisible,
                    onWatchStream = onWatchStream,
                )
                Column(Modifier.fillMaxSize().padding(8.dp)) {
                    // Back collapses the panel; the participants button opens the controls sheet
                    // through the view model.
                    VoiceCallTopBar(
                        title,
                        voiceConnectionLabel(session.connectionState),
                        { viewModel.setVoicePanelExpanded(false) },
                        onDeafen,
                        { viewModel.setVoiceControlsSheetVisible(true) },
                        remember(inviteVisible) { SetInviteVisibleTrue(inviteVisible) },
                    )
                    VoiceScreenShareRestartNotice(session)
                    // A session error shows as plain text under the top bar, above the grid.
                    session.errorMessage?.let { Text(it, color = danger, modifier = Modifier.padding(8.dp)) }
                    // Adaptive cells fit as many 160 dp columns as the width allows; about 400 dp
                    // of width gives two.
                    LazyVerticalGrid(GridCells.Adaptive(160.dp), Modifier.weight(1f).fillMaxWidth(), content = grid)
                    if (focused != null) {
                        // Participants with video become thumbnails and the rest audio-only cards.
                        // A thumbnail reports its track key, which is mapped back to its tile key
                        // before it is selected locally and passed to the view model.
                        LazyRow(
                            Modifier.fillMaxWidth(),
                            content = ActiveVoiceListContent(
                                secondaryTracks = others.mapNotNull { it.trackRef },
                                audioOnlyParticipants = others.filter { it.trackRef == null }.map { it.participant },
                                session = session,
                                focusedTrackKey = focused.trackRef?.key.orEmpty(),
                                onPrepareRenderer = viewModel::prepareVoiceRenderer,
                                onAttachRenderer = viewModel::attachVoiceRenderer,
                                onDetachRenderer = viewModel::detachVoiceRenderer,
                                onFocusTrack = { key ->
                                    tiles.firstOrNull { it.trackRef?.key == key }?.let { selectedTileKey.value = it.key; onFocusTrack(it.key) }
                                },
                            ),
                        )
                    }
                    // The dock's close also collapses the panel, and its controls button opens the
                    // same sheet as the top bar.
                    CallDockBar(
                        session = session,
                        onCamera = onCamera,
                        onMute = onMute,
                        onClose = { viewModel.setVoicePanelExpanded(false) },
                        onOpenControls = { viewModel.setVoiceControlsSheetVisible(true) },
                        onScreenShare = onScreenShare,
                        onHangUp = onHangUp,
                    )
                }
                // The sheet appears only while the view model's flag is set, and back hides it
                // only while it is shown. expanded is always true here, and an expansion change
                // goes to setVoiceControlsSheetVisible, so a reported collapse hides the sheet.
                if (state.voiceControlsSheetVisible) {
                    BackHandler { viewModel.setVoiceControlsSheetVisible(false) }
                    VoicePersistentBottomSheetDragAware(
                        Modifier.align(Alignment.BottomCenter), maxHeight, isDirectCall, session.selfVideo, session.selfMuted,
                        session.selfDeafened, session.selfStreaming, state.voiceShowSelfPreview, session.participants.size.coerceAtLeast(1),
                        true, viewModel::setVoiceControlsSheetVisible, onCamera, onMute, remember(chatVisible) { ShowChatAction(chatVisible) },
                        onToggleSelfPreview, DismissAndOpenOutputSettings({ viewModel.setVoiceControlsSheetVisible(false) }, onOpenOutputSettings),
                        { viewModel.setVoiceControlsSheetVisible(false) }, onDeafen, onScreenShare, onHangUp, onSwitchCamera,
                    )
                }
            }
        }
    }
    // Chat and invite are drawn after the call box, so they cover either layout, and only while
    // the session has a channel id.
    if (chatVisible.value) session.channelId?.let { NorvaTorVoiceChatSheet(it) { chatVisible.value = false } }
    if (inviteVisible.value) session.channelId?.let { NorvaTorVoiceInvite(it, session.guildId) { inviteVisible.value = false } }
}

/** The call in one row under the workspace: channel, microphone, sound, hang up; a tap expands it, a drag moves it. */
@Composable
internal fun NorvaTorCompactVoicePanel(
    session: NorvaTorVoiceSessionState,
    onExpand: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onLeave: () -> Unit,
) {
    // The offsets are kept across recompositions; dragging changes them through
    // PictureInPictureDrag and moves the card.
    val offsetX = remember { OffsetXInitializer() }
    val offsetY = remember { OffsetYInitializer() }
    // The lambda form of offset reads the float states during placement and rounds them to whole
    // pixels.
    Card(
        Modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
            .pointerInput(Unit) { detectDragGestures(onDrag = PictureInPictureDrag(offsetX, offsetY)) }
            .fillMaxWidth().padding(4.dp).testTag("voice-compact").clickable(onClick = onExpand),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(session.channelName.orEmpty(), style = MaterialTheme.typography.titleSmall)
                Text(voiceConnectionLabel(session.connectionState), style = MaterialTheme.typography.labelSmall)
            }
            // Each button's glyph shows the current state: muted or not, deafened or not.
            TextButton(onClick = onToggleMute, modifier = Modifier.testTag("voice-compact-mute")) { Text(if (session.selfMuted) "🔇" else "🎙") }
            TextButton(onClick = onToggleDeafen) { Text(if (session.selfDeafened) "🔕" else "🔔") }
            TextButton(onClick = onLeave, modifier = Modifier.testTag("voice-compact-leave")) { Text("📞", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** A voice channel not joined yet: who is in it, its chat without joining, join muted, join (and watch its stream). */
@Composable
internal fun NorvaTorVoiceChannelJoinPane(
    state: NorvaTorUiState,
    channel: NorvaTorChannel,
    onSetJoinVoiceMuted: (Boolean) -> Unit,
    onJoin: () -> Unit,
    onJoinAndFocusStream: () -> Unit,
) {
    // Everyone whose voice state points at this channel is listed by known display name, or by raw
    // user id when the user is unknown.
    val inChannel = state.voiceStates.values.filter { it.channelId == channel.id }
    // Keyed on the channel id, so moving to another channel closes its chat sheet.
    val chatVisible = remember(channel.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp).testTag("voice-join-pane"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(channel.name.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = remember(chatVisible) { ShowChatAction(chatVisible) }, modifier = Modifier.testTag("voice-join-chat")) {
                ComposableSingletonsNorvaTorVoiceUiKt28.content()
            }
        }
        inChannel.forEach { Text(state.knownUsers[it.userId]?.displayName ?: it.userId) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(l10n("Войти без микрофона"), Modifier.weight(1f))
            Switch(state.joinVoiceMuted, onSetJoinVoiceMuted, Modifier.testTag("voice-join-muted"))
        }
        // The feedback text takes its colour from feedbackMessageColor applied to the text itself.
        state.updateFeedbackMessage?.let { Text(it, color = feedbackMessageColor(it), modifier = Modifier.testTag("voice-join-message")) }
        TextButton(onClick = onJoin, modifier = Modifier.testTag("voice-join")) { Text(l10n("Присоединиться")) }
        // The stream button is offered only when someone in the channel is streaming.
        if (inChannel.any { it.selfStream }) {
            TextButton(onClick = onJoinAndFocusStream, modifier = Modifier.testTag("voice-join-stream")) { Text(l10n("Открыть трансляцию")) }
        }
    }
    if (chatVisible.value) NorvaTorVoiceChatSheet(channel.id) { chatVisible.value = false }
}

/** The screen-share warning, then the 3-2-1 countdown before the system prompt. */
@Composable
internal fun NorvaTorScreenShareWarning(viewModel: NorvaTorViewModel, state: NorvaTorUiState) {
    // Dismissing the dialog and pressing "Not now" both call DismissScreenShareWarningAction.
    if (state.screenShareWarningVisible) {
        AlertDialog(
            onDismissRequest = DismissScreenShareWarningAction(viewModel),
            modifier = Modifier.testTag("screen-share-warning"),
            text = { Text(l10n("Все, кто в звонке, увидят ваш экран, включая уведомления.")) },
            confirmButton = { TextButton(onClick = ConfirmScreenShareWarningAction(viewModel), modifier = Modifier.testTag("screen-share-continue")) { Text(l10n("Продолжить")) } },
            dismissButton = { TextButton(onClick = DismissScreenShareWarningAction(viewModel)) { Text(l10n("Не сейчас")) } },
        )
    }
    // The countdown digit is drawn above its siblings while screenShareCountdown is set and
    // disappears when it becomes null.
    state.screenShareCountdown?.let { second ->
        Box(Modifier.fillMaxSize().zIndex(1f), contentAlignment = Alignment.Center) {
            Text("$second", style = MaterialTheme.typography.displayLarge, modifier = Modifier.testTag("screen-share-countdown"))
        }
    }
    // The launcher is always composed; NorvaTorScreenCaptureLauncher opens the system prompt only
    // when the token changes to a value other than 0.
    NorvaTorScreenCaptureLauncher(viewModel, state.screenCaptureRequestToken)
}

/** A call ringing in: answer (through the permission dispatcher) or decline; a refused microphone's message shows under the caller. */
@Composable
internal fun NorvaTorIncomingCallDialog(
    state: NorvaTorUiState,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
) {
    // Without a ringing channel id no dialog is drawn.
    val channelId = state.incomingCallChannelId ?: return
    // The caller's name comes from the direct conversations; a channel not among them leaves the
    // title empty.
    val channel = state.dmChannels.firstOrNull { it.id == channelId }
    AlertDialog(
        onDismissRequest = onDecline,
        modifier = Modifier.testTag("incoming-call"),
        title = { Text(l10n("Входящий звонок")) },
        text = {
            Column {
                // The title is worked out relative to the current user's id.
                Text(channel?.title(state.currentUser?.id).orEmpty())
                state.updateFeedbackMessage?.let { Text(it, color = feedbackMessageColor(it), modifier = Modifier.testTag("incoming-call-message")) }
            }
        },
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
        // A local helper: the label goes through l10n here, and the tag goes on the switch so
        // tests can flip it.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(l10n(label), Modifier.weight(1f))
            Switch(checked, onChange, Modifier.testTag(tag))
        }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp).testTag("voice-settings"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The stored boolean is turned into a mode for NoiseSuppressionToggle, and any mode other
        // than Off is stored back as true.
        val noiseMode = if (preferences.noiseSuppression) NoiseSuppressionMode.Auto else NoiseSuppressionMode.Off
        Toggle(
            "voice-noise-suppression",
            "Шумоподавление",
            preferences.noiseSuppression,
            NoiseSuppressionToggle({ onUpdatePreferences(preferences.copy(noiseSuppression = it != NoiseSuppressionMode.Off)) }, true, noiseMode),
        )
        // Each switch writes one field into a copy of the current preferences and hands the whole
        // object to onUpdatePreferences.
        Toggle("voice-echo-cancellation", "Эхоподавление", preferences.echoCancellation) { onUpdatePreferences(preferences.copy(echoCancellation = it)) }
        Toggle("voice-auto-gain", "Автоматическая регулировка усиления", preferences.autoGainControl) { onUpdatePreferences(preferences.copy(autoGainControl = it)) }
        Toggle("voice-ducking", "Приглушать трансляции, когда говорят", preferences.streamDucking) { onUpdatePreferences(preferences.copy(streamDucking = it)) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(l10n("Показывать своё видео"), Modifier.weight(1f))
            Box(Modifier.testTag("voice-show-self")) { SelfPreviewSwitch(state.voiceShowSelfPreview, onToggleShowSelfPreview) }
        }
        // The heading appears only when there are audio routes to list.
        if (state.voiceAudioRoutes.isNotEmpty()) Text(l10n("Вывод звука"), style = MaterialTheme.typography.titleSmall)
        state.voiceAudioRoutes.forEach { route ->
            TextButton(onClick = { onSelectAudioRoute(route.id) }, modifier = Modifier.testTag("voice-route-${route.id}")) {
                // A filled circle marks the selected route and an empty circle the others; a tap
                // passes the route's id.
                Text((if (route.selected) "● " else "○ ") + route.name)
            }
        }
    }
}
