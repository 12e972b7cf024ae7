/*
 * Runs NorvaTorGateway against an in-process StubServer. Ann and Bob register, Ann creates a
 * guild, and Bob joins it through an invite. Ann's gateway must then deliver Bob's message live
 * and, after the stub drops its sockets, replay a message posted during the gap. It must resume
 * the same session on one socket generation and carry a voice state update the server answers. A
 * collector copies every dispatch into an unbounded channel, and the local next helper reads from
 * that channel until the wanted event appears, failing after 15 seconds.
 */
package ru.norvator.app.core

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.stub.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class NorvaTorGatewayTest {
    /**
     * Each test instance starts its own stub server, and stop closes it only after the gateway has
     * been disconnected.
     */
    private val stub = StubServer().start()
    private val api = NorvaTorApi()
    private val gateway = NorvaTorGateway(api)

    @After
    fun stop() {
        gateway.disconnect()
        stub.close()
    }

    @Test
    fun anotherAccountsMessageArrivesLiveAndAfterTheSocketDrops() = runBlocking {
        val ann = api.register(NorvaTorRegisterRequest("ann@example.org", "ann", "Ann", "correct horse", "1990-01-01", null, true))
        val bob = api.register(NorvaTorRegisterRequest("bob@example.org", "bob", "Bob", "battery staple", "1991-02-02", null, true))
        val guildId = api.createGuild(ann.token, "Book club")
        val channelId = api.fetchGuildChannels(ann.token, guildId).first { it.type == 0 }.id
        api.acceptInvite(bob.token, api.createInvite(ann.token, channelId))

        val events = Channel<NorvaTorGatewayDispatch>(Channel.UNLIMITED)
        // With UNDISPATCHED, the collector starts collecting on the spot, before connect below is
        // called, and the UNLIMITED channel keeps send from ever suspending it.
        val collector = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { gateway.dispatches.collect { events.send(it) } }
        suspend fun next(type: String, content: String? = null): NorvaTorGatewayDispatch = withTimeout(15_000) {
            var event: NorvaTorGatewayDispatch
            // Events of other types, or MESSAGE_CREATE with other content, are read and thrown
            // away, so the waits must follow arrival order: waiting for RESUMED first would
            // discard the replayed message.
            do event = events.receive() while (event.type != type || (content != null && event.payload.optString("content") != content))
            event
        }

        gateway.connect(ann.token)
        val ready = next("READY")
        assertEquals(ann.userId, ready.payload.getJSONObject("user").getString("id"))

        api.sendMessage(bob.token, channelId, "hello", null, bob.userId)
        val live = next("MESSAGE_CREATE", "hello")
        assertEquals(bob.userId, live.payload.getJSONObject("author").getString("id"))

        // While the socket is gone a message is posted; the resumed session replays it before RESUMED.
        stub.dropGatewaySockets()
        api.sendMessage(bob.token, channelId, "still there?", null, bob.userId)
        val missed = next("MESSAGE_CREATE", "still there?")
        val resumed = next("RESUMED")
        api.sendMessage(bob.token, channelId, "and after", null, bob.userId)
        val after = next("MESSAGE_CREATE", "and after")
        // distinct() collapses the two generations into one element only when the replayed and
        // later messages share a generation, and that one element must equal the generation
        // RESUMED came on.
        assertEquals(listOf(resumed.socketGeneration), listOf(missed.socketGeneration, after.socketGeneration).distinct())
        assertEquals(ready.payload.getString("session_id"), resumed.payload.getString("session_id"))
        // After the drop and resume, the status has returned to Connected instead of staying in a
        // reconnecting state.
        assertEquals(NorvaTorGatewayConnectionState.Connected, gateway.status.value.state)

        // Joining voice: the voice state goes out on the resumed session and the server answers.
        val voiceId = api.fetchGuildChannels(ann.token, guildId).first { it.type == 2 }.id
        gateway.sendVoiceStateUpdate(NorvaTorVoiceStateUpdateRequest(guildId, voiceId, true, false, false, false, null))
        val server = next("VOICE_SERVER_UPDATE")
        assertEquals(voiceId to "wss://voice.example", server.payload.getString("channel_id") to server.payload.getString("endpoint"))
        // runBlocking waits for the coroutines launched in its scope, so the collector is
        // cancelled before the test body ends.
        collector.cancel()
    }
}
