/*
 * Tests the view model's live gateway connection. One account signs in through the view model. A
 * second account, driven by a separate NorvaTorApi client straight against the stub, changes the
 * shared channel, and the test waits for each event to reach the UI state. setUp registers both
 * accounts, has Ann create a guild and let Bob in by invite, all before any view model exists.
 * annWithChannelOpen then signs Ann in through the view model and waits for a connected gateway
 * and a loaded channel. Each test then polls uiState with await until the pushed change shows.
 */
package ru.norvator.app.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.norvator.app.NorvaTorApplication
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorGateway
import ru.norvator.app.core.NorvaTorGatewayConnectionState
import ru.norvator.app.core.NorvaTorLoginResult
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.NorvaTorVoiceStateUpdateRequest
import ru.norvator.app.norvaTorViewModel
import ru.norvator.stub.StubServer

/**
 * The live connection through the view model: Ann signs in and has the guild channel open; Bob
 * posts, edits, types and deletes through the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = NorvaTorApplication::class)
class NorvaTorViewModelGatewayTest {
    private lateinit var stub: StubServer
    /**
     * Used only for the test's own direct calls, which play Bob, Cat and setup.
     */
    private val api = NorvaTorApi()
    private val app get() = ApplicationProvider.getApplicationContext<NorvaTorApplication>()
    private lateinit var bob: NorvaTorLoginResult.Success
    private lateinit var annId: String
    private lateinit var channelId: String

    @Before fun setUp() {
        stub = StubServer().start()
        NorvaTorSessionStore(app).clear()
        // The suspend API calls run to completion here, so the guild, channel and membership exist
        // before any test starts.
        runBlocking {
            // Ann's registration is kept only for her user id; her token comes from the separate
            // login below.
            annId = api.register(NorvaTorRegisterRequest("ann@example.org", "ann", "Ann", "correct horse", "1990-01-01", null, true)).userId
            bob = api.register(NorvaTorRegisterRequest("bob@example.org", "bob", "Bob", "battery staple", "1991-02-02", null, true))
            val ann = api.login("ann@example.org", "correct horse") as NorvaTorLoginResult.Success
            val guildId = api.createGuild(ann.token, "Book club")
            // The first channel of type 0 is taken as the text channel; first throws if the guild
            // has none.
            channelId = api.fetchGuildChannels(ann.token, guildId).first { it.type == 0 }.id
            // Bob joins through an invite Ann creates for that channel, so both are members of the
            // same guild.
            api.acceptInvite(bob.token, api.createInvite(ann.token, channelId))
        }
    }

    @After fun tearDown() {
        // The view model store is cleared before the session store and the stub, so the view model
        // goes before the server it talks to.
        app.viewModelStore.clear()
        NorvaTorSessionStore(app).clear()
        stub.close()
    }

    private fun await(vm: NorvaTorViewModel, until: (NorvaTorUiState) -> Boolean): NorvaTorUiState {
        val deadline = System.currentTimeMillis() + 15_000
        while (!until(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${vm.uiState.value}" }
            // idleFor advances the looper clock by 50 ms, so tasks posted with a delay also come
            // due, which plain idle() would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return vm.uiState.value
    }

    /** Ann signs in and opens the guild's text channel; the gateway is connected. */
    private fun annWithChannelOpen(): NorvaTorViewModel {
        app.viewModelStore.clear()
        val vm = app.norvaTorViewModel
        await(vm) { !it.bootstrapping }
        vm.updateAuth { it.copy(email = "ann@example.org", password = "correct horse") }
        vm.login()
        // Waiting for Connected as well as the user means Bob's later posts arrive over the
        // socket, not only in the first page load.
        val home = await(vm) { it.currentUser != null && it.gatewayStatus.state == NorvaTorGatewayConnectionState.Connected }
        // single() throws unless Ann belongs to exactly one guild.
        vm.selectGuild(home.guilds.single().id)
        // Selecting the guild has to land on the setUp channel and finish loading before the test
        // goes on.
        await(vm) { it.selectedChannelId == channelId && !it.messagesLoading }
        return vm
    }

    /**
     * Returns the created message, whose id the edit and delete steps reuse.
     */
    private fun bobSays(content: String) = runBlocking { api.sendMessage(bob.token, channelId, content, null, bob.userId) }

    /**
     * Keeps only Bob's messages, as their text, in the order held in state.
     */
    private fun NorvaTorUiState.bobsMessages() = messages.filter { it.author.id == bob.userId }.map { it.content }

    @Test fun anotherAccountsMessagesReachTheOpenChannelAcrossADroppedSocketUntilSignOut() {
        val vm = annWithChannelOpen()
        bobSays("hello")
        await(vm) { it.bobsMessages() == listOf("hello") }

        // Posted while the socket is gone: the resumed session brings it, and the socket keeps delivering.
        stub.dropGatewaySockets()
        bobSays("still there?")
        // The count alone could come from a reload, so the wait also requires the gateway to be
        // Connected again.
        await(vm) { it.bobsMessages().size == 2 && it.gatewayStatus.state == NorvaTorGatewayConnectionState.Connected }
        bobSays("and after")
        assertEquals(listOf("hello", "still there?", "and after"), await(vm) { it.bobsMessages().size == 3 }.bobsMessages())

        vm.logout()
        // The stub's own view of Ann's presence is the signal that logout closed her socket.
        await(vm) { !stub.state.gateway.online(annId) }
        assertEquals(NorvaTorGatewayConnectionState.Disconnected, vm.gateway.status.value.state)
    }

    @Test fun editsTypingDeletesAndFriendRequestsFollowTheServer() {
        val vm = annWithChannelOpen()
        val draft = bobSays("draft")
        // The edit goes out as Bob; Ann's list must show the edited text in place of the old one,
        // not as a second entry.
        runBlocking { api.editMessage(bob.token, channelId, draft.id, "final", bob.userId) }
        await(vm) { it.bobsMessages() == listOf("final") }

        runBlocking { api.sendTyping(bob.token, channelId) }
        // typingUsers maps a user id to the channel that user is typing in.
        await(vm) { it.typingUsers[bob.userId] == channelId }
        // Posting ends the author's typing.
        bobSays("second")
        await(vm) { it.bobsMessages().size == 2 && bob.userId !in it.typingUsers }

        // Deleting the first message leaves only the second, so the count drops from 2 to 1.
        runBlocking { api.deleteMessage(bob.token, channelId, draft.id) }
        assertEquals(listOf("second"), await(vm) { it.bobsMessages().size == 1 }.bobsMessages())

        runBlocking { api.sendFriendRequest(bob.token, annId) }
        val requested = await(vm) { state -> state.relationships.any { it.userId == bob.userId } }
        // From Ann's side, Bob's request must show as incoming.
        assertTrue(requested.relationships.single { it.userId == bob.userId }.isIncomingRequest)
    }

    @Test fun aServerJoinedMidSessionListsWhoIsInItsVoiceChannelByName() {
        val vm = annWithChannelOpen()
        // Cat shares no server with Ann before Ann joins hers.
        val cat = runBlocking { api.register(NorvaTorRegisterRequest("cat@example.org", "cat", "Cat", "tabby stripes", "1992-03-03", null, true)) }
        val chess = runBlocking { api.createGuild(cat.token, "Chess") }
        val channels = runBlocking { api.fetchGuildChannels(cat.token, chess) }
        val voiceId = channels.first { it.type == 2 }.id
        // Cat gets a gateway of her own, apart from the view model, so she can hold a voice state.
        val catGateway = NorvaTorGateway(api).apply { connect(cat.token) }
        catGateway.sendVoiceStateUpdate(NorvaTorVoiceStateUpdateRequest(chess, voiceId, false, false, false, false, null))
        // The condition checks the stub under its lock until Cat's voice state exists. The view
        // model is passed only so the loop keeps pumping its looper.
        await(vm) { synchronized(stub.state.lock) { stub.state.gateway.voiceStates.isNotEmpty() } }
        // Ann's token is read from the session store the view model filled at sign-in; she then
        // joins Cat's guild through its first text channel.
        runBlocking { api.acceptInvite(NorvaTorSessionStore(app).readToken()!!, api.createInvite(cat.token, channels.first { it.type == 0 }.id)) }
        // Both must arrive: Cat's voice state in the joined channel, and her display name, which
        // Ann had no way to know before joining.
        await(vm) { state -> state.voiceStates.values.any { it.userId == cat.userId && it.channelId == voiceId } && state.knownUsers[cat.userId]?.displayName == "Cat" }
        // Closes Cat's socket.
        catGateway.disconnect()
    }
}
