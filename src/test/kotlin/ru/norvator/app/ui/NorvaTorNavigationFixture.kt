package ru.norvator.app.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.stub.StubServer

/**
 * A stub server with Ann, who owns "Book club" (general, news and a link channel, each with a
 * message) and talks with Bob in a DM; Bob owns "Chess" with an invite.
 */
class NorvaTorNavigationFixture : ExternalResource() {
    lateinit var stub: StubServer
    val api = NorvaTorApi()
    lateinit var annToken: String
    lateinit var annId: String
    lateinit var bobToken: String
    lateinit var bobId: String
    lateinit var guildId: String
    lateinit var generalId: String
    lateinit var newsId: String
    lateinit var linkId: String
    lateinit var dmId: String
    lateinit var chessId: String
    lateinit var inviteCode: String

    override fun before() = runBlocking {
        // The session store keeps a secret it can't encrypt in process memory, so an earlier test's session would still be signed in.
        NorvaTorSessionStore(ApplicationProvider.getApplicationContext()).clear()
        stub = StubServer().start()
        val ann = api.register(NorvaTorRegisterRequest("ann@example.org", "ann", "Ann", "correct horse", "1990-01-01", null, true))
        val bob = api.register(NorvaTorRegisterRequest("bob@example.org", "bob", "Bob", "battery staple", "1990-01-01", null, true))
        annToken = ann.token
        annId = ann.userId
        bobToken = bob.token
        bobId = bob.userId
        guildId = api.createGuild(annToken, "Book club")
        generalId = api.fetchGuildChannels(annToken, guildId).first { it.type == 0 }.id
        synchronized(stub.state.lock) {
            val guild = stub.state.guilds.getValue(guildId)
            newsId = stub.state.createChannel(guild, JSONObject().put("name", "news").put("position", 5)).id
            linkId = stub.state.createChannel(guild, JSONObject().put("name", "site").put("type", 998).put("url", "https://example.org/page").put("position", 6)).id
        }
        api.sendMessage(annToken, generalId, "hello general", currentUserId = annId)
        api.sendMessage(annToken, newsId, "news item", currentUserId = annId)
        dmId = api.createPrivateChannel(annToken, bob.userId).id
        api.sendMessage(annToken, dmId, "hi bob", currentUserId = annId)
        chessId = api.createGuild(bob.token, "Chess")
        inviteCode = api.createInvite(bob.token, api.fetchGuildChannels(bob.token, chessId).first { it.type == 0 }.id)
    }

    override fun after() = stub.close()

    fun deleteChannel(id: String) = synchronized(stub.state.lock) { stub.state.deleteChannel(stub.state.channels.getValue(id)) }

    fun signIn(viewModel: NorvaTorViewModel) {
        viewModel.updateAuth { it.copy(email = "ann@example.org", password = "correct horse") }
        viewModel.login()
    }

    /** Starts [viewModel] (a new one unless given) and signs Ann in through it. */
    fun signedIn(viewModel: NorvaTorViewModel = NorvaTorViewModel(ApplicationProvider.getApplicationContext<Application>())): NorvaTorViewModel {
        viewModel.awaitState { !it.bootstrapping }
        signIn(viewModel)
        viewModel.awaitState { it.currentUser != null }
        return viewModel
    }

    /** Signed in, with Book club's general channel open and its messages loaded. */
    fun inGeneral(viewModel: NorvaTorViewModel = NorvaTorViewModel(ApplicationProvider.getApplicationContext<Application>())): NorvaTorViewModel {
        signedIn(viewModel).selectGuild(guildId)
        viewModel.awaitState { it.selectedChannelId == generalId && !it.messagesLoading && it.messages.isNotEmpty() }
        return viewModel
    }
}

/**
 * Runs the main looper until the view model's state satisfies the condition.
 */
fun NorvaTorViewModel.awaitState(timeoutMs: Long = 10_000, condition: (NorvaTorUiState) -> Boolean): NorvaTorUiState {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition(uiState.value)) {
        check(System.currentTimeMillis() < deadline) { "Timed out; state: ${uiState.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return uiState.value
}

/**
 * Waits as waitUntil does, running the main looper before each check: a view-model coroutine that
 * resumes after an IO call is posted there, and waitUntil alone never runs it.
 */
fun ComposeTestRule.waitUntilLooped(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}
