/*
 * Exercises the voice and call screens end to end under Robolectric by signing the fixture's first
 * user in through MainActivity. Each test drives the Compose tree by test tag and semantics
 * action, then checks both the nodes and the view model's uiState. Every wait polls a predicate
 * over the UI, the state or the stub while the main looper's clock moves on. A second voice
 * manager, built in bobJoins, can join the same channel so the call has a remote participant.
 * Tests that join a call end with leaveAfterTest.
 */
package ru.norvator.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import kotlin.math.abs
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.core.graphics.ColorUtils
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.MainActivity
import ru.norvator.app.core.NorvaTorGatewayConnectionState
import ru.norvator.app.core.NorvaTorGateway
import ru.norvator.app.core.NorvaTorVoiceManager
import ru.norvator.app.core.NorvaTorVoiceConnectionState
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.push.NorvaTorPushEvent
import ru.norvator.stub.StubVoiceRooms

/** The voice screens driven through MainActivity on the stub server and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
class NorvaTorVoiceUiTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The fixture is the outer rule, so its setup runs before the Compose rule launches the
     * activity, and its teardown runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    /**
     * This is a getter because compose.activity only exists once the rule has launched the
     * activity, which happens after this class is constructed.
     */
    private val viewModel get() = compose.activity.application.norvaTorViewModel
    /**
     * These are granted up front by the tests that do not exercise the permission prompt, so
     * joining never stops at a request.
     */
    private val voicePermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)

    /** Waits while the main looper's clock runs on, as the voice stand-in's delays need it to. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll advances the paused clock by 50 ms, so a delay of one second in the code under
        // test needs about 20 polls to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * This uses onAllNodes rather than onNodeWithTag, so an absent node gives an empty list
     * instead of throwing.
     */
    private fun waitForTag(tag: String) = waitFor { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The condition reads the latest uiState value on every poll.
     */
    private fun waitForSession(condition: (NorvaTorUiState) -> Boolean) = waitFor { condition(viewModel.uiState.value) }

    /** Ann signed in, in Book club's general text channel. */
    private fun openGeneral() {
        // Sign-in runs on the UI thread once the composition is idle.
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitForTag("home-guild-${fixture.guildId}")
        click("home-guild-${fixture.guildId}")
        // Later steps depend on gateway dispatches, so this waits for the Connected state as well
        // as the selected general channel.
        waitForSession { it.selectedChannelId == fixture.generalId && it.gatewayStatus.state == NorvaTorGatewayConnectionState.Connected }
    }

    /** Ann signed in, in Book club's voice channel (its join pane open). */
    private fun openVoiceChannel(): String {
        openGeneral()
        // The voice channel is the first channel of type 2 that the API returns; first throws if
        // the guild has none.
        val voiceId = runBlocking { fixture.api.fetchGuildChannels(fixture.annToken, fixture.guildId).first { it.type == 2 }.id }
        compose.runOnIdle { viewModel.selectChannel(voiceId) }
        waitForTag("voice-join-pane")
        return voiceId
    }

    /**
     * Answers the app's last permission request the way the user would, through the activity-result
     * path (it ends the request: Android cancels a second request while one is open).
     */
    private fun answerPermissions(grant: Boolean, voice: Boolean = true) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        // voice = false checks a request that did not ask for the microphone, such as the one
        // answered at the start of some tests.
        assertEquals(voice, Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Only a grant changes the shadow's permission state, so later permission checks in the
        // app see the new answer.
        if (grant) shadowOf(compose.activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // These extras carry the names and the per-permission results in the shape of a permission
        // result, with one result for each requested name.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        compose.runOnIdle {
            // The result is delivered under the request-permissions key with the original request
            // code, so the app's result callback handles it.
            shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        }
    }

    /** Runs the node's click action wherever the small test screen puts it. */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Leaving on the UI thread keeps a call session from outliving the test.
     */
    private fun leaveAfterTest() = compose.runOnIdle { viewModel.leaveVoiceChannel() }

    @Test
    fun theGuildCallCollapsesOverItsChannelAndExpandsWithItsControlsSheetAndFullscreenStage() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        val voiceId = openVoiceChannel()
        click("voice-join")
        waitForSession { it.voiceSession.isActive }
        waitForTag("voice-active")
        // Collapsing keeps the join pane in the tree under the compact call.
        click("voice-collapse")
        waitForTag("voice-compact")
        compose.onNodeWithTag("voice-join-pane").assertExists()
        click("voice-compact")
        waitForTag("voice-active")
        assertTrue(viewModel.uiState.value.voicePanelExpanded)

        // Dock buttons are tagged by their icon's name; VideocamOff is the camera toggle while the
        // camera is off.
        click("call-dock-Rounded.VideocamOff")
        waitForSession { it.voiceSession.selfVideo }
        // single() assumes the stub holds exactly one room for this channel; the camera track is
        // read from its local participant.
        val camera = StubVoiceRooms.rooms(voiceId).single().localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as LocalVideoTrack
        // The position is recorded first, so the wait below can detect a switch in either
        // direction.
        val facing = camera.position
        click("call-dock-Rounded.GraphicEq")
        waitForTag("voice-controls-sheet")
        assertTrue(viewModel.uiState.value.voiceControlsSheetVisible)
        click("voice-switch-camera")
        waitFor { camera.position != facing }
        click("voice-sheet-handle")
        compose.onNodeWithTag("voice-controls-sheet").assertDoesNotExist()

        // With only the local participant present, the grid has exactly one tile; its key forms
        // the fullscreen button's tag.
        val self = voiceGridTiles(viewModel.uiState.value.voiceSession, showSelf = true).single()
        click("voice-fullscreen-${self.key}")
        waitForTag("voice-stage")
        click("voice-collapse")
        compose.onNodeWithTag("voice-stage").assertDoesNotExist()
        // The chat button collapses the panel, so the test can check voicePanelExpanded turning
        // false.
        click("call-dock-Rounded.ChatBubbleOutline")
        waitForTag("voice-compact")
        assertFalse(viewModel.uiState.value.voicePanelExpanded)
        click("voice-compact")
        waitForTag("voice-active")
        // Back collapses an expanded call to the compact view rather than leaving it.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForTag("voice-compact")
        leaveAfterTest()
    }

    /** Real text measuring and two tiles a row, so a long name fills its tile as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    fun anotherParticipantIsMarkedSpeakingBesideALongNameAndATapPutsThemOnTheStage() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        // The second user is renamed before the screen opens, so the long name is what the tile
        // shows.
        runBlocking { fixture.api.updateMe(fixture.bobToken, "Bob from the Book club's chess corner", null) }
        val voiceId = openVoiceChannel()
        click("voice-join")
        waitForSession { it.voiceSession.isActive }
        bobJoins(voiceId).use {
            waitForSession { it.voiceSession.participants.size == 2 }
            // Index 1 is taken as the room created by bobJoins, which joins after the app's own
            // join.
            StubVoiceRooms.speaking(StubVoiceRooms.rooms(voiceId)[1], true)
            waitForSession { s -> s.voiceSession.participants.any { !it.isLocal && it.isSpeaking } }
            // sortedBy on !isLocal puts the local tile (false) first, so the destructuring yields
            // self and then the remote tile.
            val (self, bob) = voiceGridTiles(viewModel.uiState.value.voiceSession, showSelf = true).sortedBy { !it.participant.isLocal }
            // The speaking marker is merged into its tile's semantics, so it is found in the
            // unmerged tree.
            compose.onNodeWithTag("voice-tile-speaking-${bob.key}", useUnmergedTree = true).assertIsDisplayed()

            click("voice-tile-${bob.key}")
            // Once the remote tile is on the stage, the local participant appears as an audio
            // entry tagged with its identity, and its grid tile is gone.
            waitForTag("voice-audio-${self.participant.identity}")
            compose.onNodeWithTag("voice-tile-${self.key}").assertDoesNotExist()
            leaveAfterTest()
        }
    }

    @Test
    fun theScreenShareCountdownIsDrawnOverTheCall() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        openVoiceChannel()
        click("voice-join")
        waitForTag("voice-active")
        click("call-dock-Rounded.ScreenShare")
        waitForTag("screen-share-continue")
        click("screen-share-continue")
        waitForTag("screen-share-countdown")
        // Siblings later in the tree are drawn over the earlier ones.
        val drawn = compose.onAllNodes(hasTestTag("voice-active") or hasTestTag("screen-share-countdown")).fetchSemanticsNodes()
        // Tree order stands for drawing order, so the countdown must come after the call screen.
        assertEquals(listOf("voice-active", "screen-share-countdown"), drawn.map { it.config[SemanticsProperties.TestTag] })
        leaveAfterTest()
    }

    /** Bob, a member of Book club, joins its voice channel in his own voice manager; closing hangs him up. */
    private fun bobJoins(voiceId: String): AutoCloseable {
        // The second user gets a gateway and a voice manager of its own, separate from the app's
        // view model.
        val gateway = NorvaTorGateway(fixture.api)
        val bob = NorvaTorVoiceManager(compose.activity.application, gateway)
        runBlocking {
            // An invite from the first user makes the second a guild member before it joins.
            fixture.api.acceptInvite(fixture.bobToken, fixture.api.createInvite(fixture.annToken, fixture.generalId))
            bob.setCurrentUser(fixture.api.fetchMe(fixture.bobToken))
        }
        // Dispatch collection starts before connect, in the manager's own scope.
        bob.scope.launch { gateway.dispatches.collect(bob::handleGatewayDispatch) }
        gateway.connect(fixture.bobToken)
        // The channel object comes from the app's uiState, matched by id.
        bob.joinChannel(viewModel.uiState.value.guildChannels.first { it.id == voiceId }, startMuted = false)
        // Closing hangs the second user up and then drops its gateway.
        return AutoCloseable { bob.close(); gateway.disconnect() }
    }

    /** Who the stub still rings in Ann's DM with Bob. */
    private fun ringing() = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.dmId).call?.getJSONArray("ringing")?.toString().orEmpty() }

    @Test
    fun aRefusedMicrophoneSaysWhatItWasForUntilItIsAllowed() {
        // This answers the request made at launch, which did not include the microphone.
        answerPermissions(grant = false, voice = false)
        openVoiceChannel()
        click("voice-join")
        // Refusing the join's request must leave the join pane with an explanatory message and no
        // session.
        answerPermissions(grant = false)
        waitForTag("voice-join-message")
        compose.onNodeWithTag("voice-join-message").assertTextEquals(l10n("Разрешите микрофон, чтобы войти в голосовой канал."))
        assertFalse(viewModel.uiState.value.voiceSession.isActive)
        compose.onNodeWithTag("voice-join-pane").assertExists()

        // The second user rings the DM, which raises the incoming-call dialog over the channel.
        runBlocking { fixture.api.ringChannelCall(fixture.bobToken, fixture.dmId, emptyList()) }
        waitForTag("incoming-call-answer")
        click("incoming-call-answer")
        answerPermissions(grant = false)
        compose.onNodeWithTag("incoming-call-message").assertTextEquals(l10n("Разрешите микрофон, чтобы ответить на звонок."))
        // Declining also clears the join message left from the earlier refusal.
        click("incoming-call-decline")
        // The refusal's message goes with the declined call.
        compose.onNodeWithTag("voice-join-message").assertDoesNotExist()
        click("voice-join")
        // With the grant, the same join button now starts the session.
        answerPermissions(grant = true)
        waitForSession { it.voiceSession.isActive }
        // A successful join leaves no feedback message behind.
        assertNull(viewModel.uiState.value.updateFeedbackMessage)
        leaveAfterTest()
    }

    @Test
    fun answeringInTheAppFromAServerChannelJoinsTheDmCallAndStopsItsRinging() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        openGeneral()
        runBlocking { fixture.api.ringChannelCall(fixture.bobToken, fixture.dmId, emptyList()) }
        waitForTag("incoming-call-answer")
        click("incoming-call-answer")
        waitForSession { it.voiceSession.isActive && it.voiceSession.channelId == fixture.dmId }
        compose.onNodeWithTag("incoming-call").assertDoesNotExist()
        // Answering must also remove the first user from the stub's ringing list.
        waitFor { fixture.annId !in ringing() }
        leaveAfterTest()
    }

    /** The call screen in the theme's colours and the UI's words; a focused tile takes the whole row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    fun theCallScreenIsReadableAndAFocusedTileTakesTheStage() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        val voiceId = openVoiceChannel()
        click("voice-join")
        bobJoins(voiceId).use {
            waitForSession { it.voiceSession.participants.size == 2 }
            compose.onNodeWithTag("voice-subtitle").assertTextEquals(l10n("Подключено"))
            val bob = voiceGridTiles(viewModel.uiState.value.voiceSession, showSelf = true).first { !it.participant.isLocal }
            // The decor view is drawn into a bitmap, and its centre pixel is taken as the screen
            // background.
            val root = compose.activity.window.decorView
            val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            compose.runOnIdle { root.draw(Canvas(image)) }
            val background = image.getPixel(root.width / 2, root.height / 2)
            val tile = compose.onNodeWithTag("voice-tile-${bob.key}").fetchSemanticsNode().boundsInWindow
            // The remote tile's centre must differ from that background.
            assertNotEquals(background, image.getPixel(tile.center.x.toInt(), tile.center.y.toInt()))
            // The back chevron stands out from the background.
            val back = compose.onNodeWithTag("voice-collapse").fetchSemanticsNode().boundsInWindow
            // Passes if any pixel inside the back button's bounds has a red channel more than 96
            // away from the background's red.
            assertTrue((back.left.toInt() until back.right.toInt()).any { x -> (back.top.toInt() until back.bottom.toInt()).any { y -> abs(Color.red(image.getPixel(x, y)) - Color.red(background)) > 96 } })

            click("voice-tile-${bob.key}")
            val stage = compose.onNodeWithTag("voice-tile-${bob.key}").fetchSemanticsNode().boundsInWindow
            // The focused tile's width must be within 10% of the root width.
            assertEquals(root.width.toFloat(), stage.width, root.width * 0.1f)
            // The selected tile's name reads on its accent (4.5:1 at least).
            compose.runOnIdle { root.draw(Canvas(image)) }
            val selected = image.getPixel(stage.center.x.toInt(), stage.center.y.toInt())
            val name = compose.onNode(hasText("Bob") and hasAnyAncestor(hasTestTag("voice-tile-${bob.key}")), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
            // The name's bounds must contain at least one pixel with a contrast ratio of 4.5 or
            // more against the colour at the stage's centre.
            assertTrue((name.left.toInt() until name.right.toInt()).any { x -> (name.top.toInt() until name.bottom.toInt()).any { y -> ColorUtils.calculateContrast(image.getPixel(x, y), selected) >= 4.5 } })
            click("voice-collapse")
            // The compact view keeps the connected subtitle.
            compose.onNodeWithTag("voice-compact").assert(hasText(l10n("Подключено")))
            leaveAfterTest()
        }
    }

    @Test
    fun theRoomChatSendsIntoTheVoiceChannel() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        val voiceId = openVoiceChannel()
        click("voice-join")
        waitForTag("voice-active")
        // The room chat is reached through the participants view.
        click("voice-participants")
        waitForTag("voice-open-chat")
        click("voice-open-chat")
        waitForTag("voice-chat-input")
        compose.onNodeWithTag("voice-chat-input").performTextInput("hello room")
        click("voice-chat-send")
        // The message is confirmed on the server, which the test polls through the API.
        waitFor {
            runBlocking { fixture.api.fetchMessages(fixture.annToken, voiceId, fixture.annId) }.any { it.content == "hello room" }
        }
        leaveAfterTest()
    }

    @Test
    fun theVoiceChannelsChatOpensFromItsJoinPaneWithoutJoiningTheCall() {
        val voiceId = openVoiceChannel()
        // Two messages of the same minute read in the order they were written.
        runBlocking { listOf("кто сегодня в голосе?", "я буду в восемь").forEach { fixture.api.sendMessage(fixture.annToken, voiceId, it, currentUserId = fixture.annId) } }
        click("voice-join-chat")
        waitForTag("voice-chat-input")
        waitFor { compose.onAllNodes(hasText("я буду в восемь")).fetchSemanticsNodes().isNotEmpty() }
        val top = { text: String -> compose.onNode(hasText(text)).fetchSemanticsNode().boundsInWindow.top }
        // A smaller top means higher on screen, so the earlier message must sit above the later
        // one.
        assertTrue(top("кто сегодня в голосе?") < top("я буду в восемь"))
        compose.onNodeWithTag("voice-chat-input").performTextInput("before the call")
        click("voice-chat-send")
        waitFor { runBlocking { fixture.api.fetchMessages(fixture.annToken, voiceId, fixture.annId) }.any { it.content == "before the call" } }
        // Sending from the join pane must not make a call session visible.
        assertFalse(viewModel.uiState.value.voiceSession.isVisible)
    }

    @Test
    fun theCollapsedCallIsDraggedAcrossTheScreen() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        openVoiceChannel()
        click("voice-join")
        waitForTag("voice-active")
        click("voice-collapse")
        waitForTag("voice-compact")
        val before = compose.onNodeWithTag("voice-compact").fetchSemanticsNode().positionInRoot
        // The drag moves 60 px left and 300 px up from the node's centre.
        compose.onNodeWithTag("voice-compact").performTouchInput { down(center); moveBy(Offset(-60f, -300f)); up() }
        val after = compose.onNodeWithTag("voice-compact").fetchSemanticsNode().positionInRoot
        // The thresholds sit below the drag's 30-60 and 200-300 range, so the check tolerates some
        // shortfall.
        assertTrue("$before -> $after", after.y < before.y - 200 && after.x < before.x - 30)
        assertFalse(viewModel.uiState.value.voicePanelExpanded)
        leaveAfterTest()
    }

    @Test
    fun aCallRingingWhileTheAppIsInFrontNamesTheCallerAndIsDeclinedThenAnswered() {
        shadowOf(compose.activity.application).grantPermissions(*voicePermissions)
        compose.runOnIdle { fixture.signIn(viewModel) }
        // The gateway has to be connected so the call update reaches the app.
        waitForSession { it.currentUser != null && it.gatewayStatus.state == NorvaTorGatewayConnectionState.Connected }
        runBlocking { fixture.api.ringChannelCall(fixture.bobToken, fixture.dmId, emptyList()) }
        // The stub records the ringing at once, before the app reacts.
        assertTrue(fixture.annId in ringing())
        // The gateway's CALL_UPDATE shows the dialog, naming the caller of the 1:1 DM.
        waitForTag("incoming-call")
        compose.onNode(hasText("Bob") and hasAnyAncestor(hasTestTag("incoming-call"))).assertExists()
        click("incoming-call-decline")
        compose.onNodeWithTag("incoming-call").assertDoesNotExist()
        waitFor { fixture.annId !in ringing() }
        // Declining clears the incoming call from the state as well as from the screen.
        assertNull(viewModel.uiState.value.incomingCallChannelId)

        // The call notification's full-screen intent opens it as well.
        val event = NorvaTorPushEvent(
            "call", "event-1", fixture.annId, fixture.dmId, "", null, fixture.bobId, 1L,
            System.currentTimeMillis() + 60_000, "test", "ru.norvator.app",
        )
        compose.runOnIdle { viewModel.showNativeIncomingCall(event) }
        waitForTag("incoming-call-answer")
        click("incoming-call-answer")
        waitForSession { it.voiceSession.isActive && it.voiceSession.channelId == fixture.dmId }
        leaveAfterTest()
    }

    @Test
    fun theManifestDeclaresEveryPermissionTheVoiceCallsAskFor() {
        val declared = compose.activity.packageManager.getPackageInfo(compose.activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty().toSet()
        // The set difference must be empty, so every permission that any
        // PendingVoicePermissionAction asks for is declared in the manifest.
        assertEquals(emptySet<String>(), PendingVoicePermissionAction.entries.flatMap(::voicePermissions).toSet() - declared)
    }

    @Test
    fun aFriendIsCalledFromTheirProfileOnceTheMicrophoneIsAllowed() {
        runBlocking {
            fixture.api.sendFriendRequest(fixture.bobToken, fixture.annId)
            fixture.api.acceptFriendRequest(fixture.annToken, fixture.bobId)
        }
        // This answers the launch-time request, which did not include the microphone.
        answerPermissions(grant = false, voice = false)
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitForSession { s -> s.relationships.any { it.userId == fixture.bobId && it.isFriend } }
        // Called from a server, the conversation opens with the call.
        compose.runOnIdle { viewModel.selectGuild(fixture.guildId) }
        waitForSession { it.selectedChannelId == fixture.generalId }
        compose.runOnIdle { viewModel.openFriendProfile(fixture.bobId) }
        waitForTag("friend-profile-audio-call")
        click("friend-profile-audio-call")
        answerPermissions(grant = true)
        waitForSession { it.voiceSession.isActive && it.voiceSession.channelId == fixture.dmId }
        // The call moves the selection out of the guild and into the DM.
        waitForSession { it.selectedGuildId == null && it.selectedChannelId == fixture.dmId }
        // An audio call starts without the camera.
        assertFalse(viewModel.uiState.value.voiceSession.selfVideo)
        leaveAfterTest()
    }
}
