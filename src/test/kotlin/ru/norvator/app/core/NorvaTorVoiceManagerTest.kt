/*
 * An end-to-end test of NorvaTorVoiceManager against a StubServer and the StubVoiceRooms it
 * provides. Two users are registered and share a guild, and each signs in with its own
 * NorvaTorGateway and voice manager. The test then drives a join, a remote speaker, a mute and a
 * leave. Since these happen on other threads and on the main looper, each step polls session state
 * through until().
 */
package ru.norvator.app.core

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.norvator.stub.StubServer
import ru.norvator.stub.StubVoiceRooms

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class NorvaTorVoiceManagerTest {
    /**
     * JUnit builds a new class instance for each test, so each test gets its own started server.
     */
    private val stub = StubServer().start()
    private val api = NorvaTorApi()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * stop() closes these in reverse order, so the managers close before their gateways
     * disconnect. Each close is wrapped in runCatching so one failure does not skip the rest, and
     * the server closes last.
     */
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun stop() {
        closing.reversed().forEach { runCatching { it.close() } }
        stub.close()
    }

    /**
     * Polls the condition for up to 15 seconds of wall time, then fails with the given label. Each
     * round advances the main looper by 50 ms so posted work runs, then sleeps 10 ms of real time
     * for background threads.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * The current user is set before any dispatch arrives. The collector is launched in the
     * manager's scope before connect, so events from the new connection reach
     * handleGatewayDispatch.
     */
    private fun signIn(result: NorvaTorLoginResult.Success): NorvaTorVoiceManager {
        val gateway = NorvaTorGateway(api)
        val manager = NorvaTorVoiceManager(app, gateway)
        manager.setCurrentUser(kotlinx.coroutines.runBlocking { api.fetchMe(result.token) })
        manager.scope.launch { gateway.dispatches.collect(manager::handleGatewayDispatch) }
        gateway.connect(result.token)
        closing += AutoCloseable { gateway.disconnect() }
        closing += manager
        return manager
    }

    @Test
    fun joinMuteAndSeeAnotherParticipantSpeak() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (ann, bob, voice) = kotlinx.coroutines.runBlocking {
            val ann = api.register(NorvaTorRegisterRequest("ann@example.org", "ann", "Ann", "correct horse", "1990-01-01", null, true))
            val bob = api.register(NorvaTorRegisterRequest("bob@example.org", "bob", "Bob", "battery staple", "1991-02-02", null, true))
            val guildId = api.createGuild(ann.token, "Book club")
            val channels = api.fetchGuildChannels(ann.token, guildId)
            // Bob joins through an invite to the first type-0 channel, and the voice channel used
            // is the first one of type 2.
            api.acceptInvite(bob.token, api.createInvite(ann.token, channels.first { it.type == 0 }.id))
            Triple(ann, bob, channels.first { it.type == 2 })
        }
        val annVoice = signIn(ann)
        val bobVoice = signIn(bob)
        // Advances the main looper 500 ms so both gateway connections can finish starting before
        // anyone joins.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        annVoice.joinChannel(voice, startMuted = false)
        until("ann connected") { annVoice.session.value.connectionState == NorvaTorVoiceConnectionState.Connected }
        // Ann's room is the only one so far, and her microphone publication must be live and
        // unmuted, as startMuted was false.
        until("ann's microphone") { StubVoiceRooms.rooms(voice.id).single().localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.muted == false }

        bobVoice.joinChannel(voice, startMuted = false)
        until("bob in ann's room") { annVoice.session.value.participants.size == 2 }
        // Bob joined second, so index 1 is his room. Marking him speaking there must reach Ann's
        // participant list.
        StubVoiceRooms.speaking(StubVoiceRooms.rooms(voice.id)[1], true)
        until("bob speaking") { annVoice.session.value.participants.any { it.userId == bob.userId && it.isSpeaking } }

        annVoice.toggleMute()
        until("ann muted") { annVoice.session.value.selfMuted }
        annVoice.leaveChannel()
        until("ann gone") { bobVoice.session.value.participants.size == 1 }
        // By now Bob has seen Ann leave, and her own session must already read Disconnected.
        assertTrue(annVoice.session.value.connectionState == NorvaTorVoiceConnectionState.Disconnected)
    }
}
