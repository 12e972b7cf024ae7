/*
 * Runs the voice and call jobs end to end against the stub. It covers joining muted or unmuted,
 * the call controls, the join and leave sounds, a second participant who speaks and shares a
 * screen, the screen-share warning and countdown, direct-message calls, and voice preferences
 * together with leaving from the notification action. Before each test, the audio, camera and
 * Bluetooth permissions are granted and the guild's voice channel is looked up. annInVoiceChannel
 * signs Ann in and selects that channel without joining it. bob() builds a second voice manager
 * fed by its own gateway. Every view model and manager the tests create registers a closer in
 * closing, and the After hook runs these closers in reverse order.
 */
package ru.norvator.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.R
import ru.norvator.app.background.DiscoruServiceActionReceiver
import ru.norvator.app.core.NorvaTorGateway
import ru.norvator.app.core.NorvaTorVoiceConnectionState
import ru.norvator.app.core.NorvaTorVoiceManager
import ru.norvator.app.core.NorvaTorVoicePreferenceStore
import ru.norvator.app.core.NorvaTorVoiceSessionState
import ru.norvator.stub.StubVoiceRooms

@RunWith(RobolectricTestRunner::class)
class NorvaTorVoiceJobsTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Closers are added in creation order and run in reverse at the end of each test.
     */
    private val closing = mutableListOf<AutoCloseable>()
    private lateinit var voiceId: String

    @Before
    fun voiceChannel() {
        // Granted on the shadow application before each test, ahead of any join or camera use.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
        // The guild's first channel of type 2 is the voice channel all the guild tests select.
        voiceId = runBlocking { fixture.api.fetchGuildChannels(fixture.annToken, fixture.guildId).first { it.type == 2 }.id }
    }

    @After
    fun close() = closing.reversed().forEach { runCatching { it.close() } }

    private fun NorvaTorViewModel.awaitVoice(what: String, condition: (NorvaTorUiState) -> Boolean): NorvaTorUiState {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition(uiState.value)) {
            // The label and the voice session go into the timeout message, to show which step
            // stalled.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: ${uiState.value.voiceSession}" }
            // Advances the looper clock 100 ms per pass, so delayed voice tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
        return uiState.value
    }

    /**
     * Same wait, with the condition applied to the voice session alone, which it returns.
     */
    private fun NorvaTorViewModel.session(what: String, condition: (NorvaTorVoiceSessionState) -> Boolean) =
        awaitVoice(what) { condition(it.voiceSession) }.voiceSession

    /** Ann's voice states as the server holds them. */
    private fun annVoiceStates() = synchronized(fixture.stub.state.lock) {
        fixture.stub.gateway.voiceStates.values.filter { it.optString("user_id") == fixture.annId }.map { it.optBoolean("self_mute") }
    }

    private fun annInVoiceChannel(): NorvaTorViewModel {
        val viewModel = NorvaTorViewModel(app)
        viewModel.awaitState { !it.bootstrapping }
        fixture.signIn(viewModel)
        viewModel.awaitState { it.currentUser != null }
        viewModel.selectGuild(fixture.guildId)
        viewModel.awaitState { it.selectedChannelId == fixture.generalId }
        // Selecting the voice channel does not join it; tests join with joinSelectedVoiceChannel.
        viewModel.selectChannel(voiceId)
        viewModel.awaitState { it.selectedChannelId == voiceId }
        // Registered even if the test never joins, so leaving has to cope with no call.
        closing += AutoCloseable { viewModel.leaveVoiceChannel() }
        return viewModel
    }

    /** Bob, a member of Book club unless told otherwise, in his own voice manager on the stub. */
    private fun bob(member: Boolean = true): NorvaTorVoiceManager {
        val gateway = NorvaTorGateway(fixture.api)
        val manager = NorvaTorVoiceManager(app, gateway)
        runBlocking {
            // With member false, Bob shares no server with Ann, as the direct-message test needs.
            if (member) fixture.api.acceptInvite(fixture.bobToken, fixture.api.createInvite(fixture.annToken, fixture.generalId))
            // The manager is given Bob's own profile, fetched with his token.
            manager.setCurrentUser(fixture.api.fetchMe(fixture.bobToken))
        }
        // The collector is launched before the gateway connects, so dispatches reach Bob's manager
        // as they arrive.
        manager.scope.launch { gateway.dispatches.collect(manager::handleGatewayDispatch) }
        gateway.connect(fixture.bobToken)
        closing += AutoCloseable { gateway.disconnect() }
        closing += manager
        return manager
    }

    @Test
    fun joinMutedThenUnmutedAndUseTheCallControls() {
        val viewModel = annInVoiceChannel()
        // The preference is set before joining, so the call starts muted.
        viewModel.setJoinVoiceMuted(true)
        viewModel.joinSelectedVoiceChannel()
        assertTrue(viewModel.session("joined muted") { it.connectionState == NorvaTorVoiceConnectionState.Connected }.selfMuted)
        viewModel.leaveVoiceChannel()
        viewModel.session("left") { it.connectionState == NorvaTorVoiceConnectionState.Disconnected }

        viewModel.setJoinVoiceMuted(false)
        viewModel.joinSelectedVoiceChannel()
        assertFalse(viewModel.session("joined") { it.connectionState == NorvaTorVoiceConnectionState.Connected }.selfMuted)
        // Exactly one room exists for the channel at this point, Ann's; single() throws otherwise.
        val room = StubVoiceRooms.rooms(voiceId).single()
        viewModel.toggleVoiceMute()
        viewModel.session("muted") { it.selfMuted }
        // One join, one voice state on the server, and the mute reaches it.
        viewModel.awaitVoice("the server hears the mute") { annVoiceStates().any { it } }
        // One entry that is true: one voice state on the server for one join, and the mute reached
        // it.
        assertEquals(listOf(true), annVoiceStates())
        viewModel.toggleVoiceDeafen()
        viewModel.session("deafened") { it.selfDeafened }
        viewModel.toggleVoiceCamera()
        viewModel.session("camera on") { it.selfVideo }
        val camera = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as LocalVideoTrack
        // The camera's position is saved so the switch can be seen as a change.
        val facing = camera.position
        viewModel.switchVoiceCameraFacing()
        viewModel.awaitVoice("camera switched") { camera.position != facing }
        viewModel.toggleVoiceCamera()
        viewModel.session("camera off") { !it.selfVideo }

        viewModel.setVoicePanelExpanded(true)
        viewModel.setVoiceControlsSheetVisible(true)
        viewModel.leaveVoiceChannel()
        val state = viewModel.awaitVoice("hung up") { it.voiceSession.connectionState == NorvaTorVoiceConnectionState.Disconnected }
        // Hanging up also closes the expanded panel and the controls sheet opened just before.
        assertFalse(state.voicePanelExpanded || state.voiceControlsSheetVisible)
        // Leaving removes the room from the stub, and the server's voice state goes after it.
        assertTrue(StubVoiceRooms.rooms(voiceId).isEmpty())
        viewModel.awaitVoice("no voice state left") { annVoiceStates().isEmpty() }
    }

    @Test
    fun joiningAndLeavingTheCallPlayTheirSounds() {
        val viewModel = annInVoiceChannel()
        // voiceFeedback is asserted non-null here; its sound pool's shadow records every resource
        // played.
        val sounds = shadowOf(viewModel.voiceFeedback!!.soundPool)
        viewModel.joinSelectedVoiceChannel()
        viewModel.awaitVoice("the join sound") { sounds.wasResourcePlayed(R.raw.user_join) }
        // The disconnect sound must not have played on joining.
        assertFalse(sounds.wasResourcePlayed(R.raw.voice_disconnect))
        viewModel.leaveVoiceChannel()
        viewModel.awaitVoice("the leave sound") { sounds.wasResourcePlayed(R.raw.voice_disconnect) }
    }

    @Test
    fun theOwnTileIsUnmutedRightAfterJoiningUnmuted() {
        val viewModel = annInVoiceChannel()
        viewModel.joinSelectedVoiceChannel()
        // The local tile must show the microphone on as soon as the join completes.
        viewModel.session("own microphone on") { s -> s.participants.any { it.isLocal && !it.isMuted } }
    }

    @Test
    fun aDmCallNamesTheOtherPersonKnownOnlyFromTheDm() {
        val viewModel = fixture.signedIn(NorvaTorViewModel(app))
        closing += AutoCloseable { viewModel.leaveVoiceChannel() }
        viewModel.openDeepLink(android.net.Uri.parse("https://app.example/channels/@me/${fixture.dmId}"))
        val dm = viewModel.awaitState { it.selectedChannelId == fixture.dmId }.dmChannels.first { it.id == fixture.dmId }
        viewModel.startCurrentDmAudioCall()
        // Bob joins with the DM channel object itself; he shares no server with Ann, so she knows
        // him only from the DM.
        bob(member = false).joinChannel(dm, startMuted = false)
        viewModel.session("bob by name") { s -> s.participants.any { !it.isLocal && it.displayName == "Bob" } }
    }

    @Test
    fun anotherParticipantSpeaksAndStreamsAndIsWatched() {
        val viewModel = annInVoiceChannel()
        val bob = bob()
        viewModel.joinSelectedVoiceChannel()
        viewModel.session("ann joined") { it.isActive }
        // Bob joins through the channel object Ann's state holds for the voice channel.
        bob.joinChannel(viewModel.uiState.value.guildChannels.first { it.id == voiceId }, startMuted = false)
        viewModel.session("bob in the grid, by name") { s -> s.participants.size == 2 && s.participants.any { !it.isLocal && it.displayName == "Bob" } }
        // Marks the room at index 1 as speaking; the next wait passes only if a non-local
        // participant then speaks.
        StubVoiceRooms.speaking(StubVoiceRooms.rooms(voiceId)[1], true)
        val session = viewModel.session("bob speaking") { s -> s.participants.any { !it.isLocal && it.isSpeaking } }
        // With showSelf true the grid includes Ann's own tile, so the first non-local tile is
        // Bob's.
        val bobTile = voiceGridTiles(session, showSelf = true).first { !it.participant.isLocal }
        viewModel.setFocusedVoiceTrack(bobTile.key)
        assertEquals(bobTile.key, viewModel.uiState.value.focusedVoiceTrackKey)

        bob.startScreenShare(Intent())
        // The stream shows up as a voice state with selfStream set for someone other than Ann.
        val streaming = viewModel.awaitVoice("bob's stream announced") { s -> s.voiceStates.values.any { it.selfStream && it.userId != fixture.annId } }
        val connectionId = streaming.voiceStates.values.first { it.selfStream && it.userId != fixture.annId }.connectionId!!
        // Watching uses the connection id from that voice state and returns true when it starts.
        assertTrue(viewModel.watchVoiceScreenShare(connectionId))
        assertNotNull(viewModel.session("watching") { it.viewerStreamKey != null }.viewerStreamKey)
        viewModel.stopWatchingScreenShare()
        assertNull(viewModel.session("stopped watching") { it.viewerStreamKey == null }.viewerStreamKey)
    }

    @Test
    fun screenShareGoesThroughTheWarningAndCountdownAndStops() {
        val viewModel = annInVoiceChannel()
        viewModel.joinSelectedVoiceChannel()
        viewModel.session("joined") { it.isActive }
        viewModel.requestScreenShare()
        // The first request only shows the warning; dismissing it starts nothing.
        assertTrue(viewModel.uiState.value.screenShareWarningVisible)
        viewModel.dismissScreenShareWarning()
        assertFalse(viewModel.uiState.value.screenShareWarningVisible)
        viewModel.requestScreenShare()
        viewModel.confirmScreenShareWarning()
        // Confirming starts a countdown from 3.
        assertEquals(3, viewModel.uiState.value.screenShareCountdown)
        // When the countdown ends, the capture request token is 1, one request issued.
        assertEquals(1, viewModel.awaitVoice("countdown ends") { it.screenShareCountdown == null }.screenCaptureRequestToken)
        // An empty Intent stands where the capture permission result would be passed.
        viewModel.startScreenShare(Intent())
        viewModel.session("sharing") { it.selfStreaming }
        viewModel.stopScreenShare()
        viewModel.session("stopped sharing") { !it.selfStreaming }
    }

    @Test
    fun callTheDmWithAudioThenVideo() {
        val viewModel = annInVoiceChannel()
        // The DM opens while Ann still has the guild voice channel selected; the call then follows
        // the DM.
        viewModel.openDeepLink(android.net.Uri.parse("https://app.example/channels/@me/${fixture.dmId}"))
        viewModel.awaitState { it.selectedChannelId == fixture.dmId && it.dmConversationOpen }
        viewModel.startCurrentDmAudioCall()
        val audio = viewModel.session("audio call") { it.isActive && it.channelId == fixture.dmId }
        // An audio call starts with video off.
        assertFalse(audio.selfVideo)
        viewModel.leaveVoiceChannel()
        viewModel.session("left") { it.connectionState == NorvaTorVoiceConnectionState.Disconnected }
        viewModel.startCurrentDmVideoCall()
        // A video call starts with the camera on.
        viewModel.session("video call") { it.isActive && it.channelId == fixture.dmId && it.selfVideo }
    }

    @Test
    fun voiceSettingsAreSavedAndReachTheManagerAndTheNotificationLeavesTheCall() {
        val viewModel = annInVoiceChannel()
        // Four processing flags are turned off so the change differs from the defaults.
        val changed = viewModel.uiState.value.voicePreferences.copy(noiseSuppression = false, echoCancellation = false, autoGainControl = false, streamDucking = false)
        viewModel.updateVoicePreferences(changed)
        assertEquals(changed, viewModel.awaitVoice("preferences") { it.voicePreferences == changed }.voicePreferences)
        assertEquals(changed, viewModel.voiceManager.preferences.value)
        // The same preferences must reach the UI state, the voice manager and the stored
        // preferences.
        assertEquals(changed, NorvaTorVoicePreferenceStore(app).read())

        viewModel.joinSelectedVoiceChannel()
        viewModel.session("joined") { it.isActive }
        // The leave-call action is delivered straight to the receiver, as a tap on the
        // notification would send it.
        DiscoruServiceActionReceiver().onReceive(app, Intent(DiscoruServiceActionReceiver.ACTION_LEAVE_CALL))
        viewModel.session("left from the notification") { it.connectionState == NorvaTorVoiceConnectionState.Disconnected }
    }
}
