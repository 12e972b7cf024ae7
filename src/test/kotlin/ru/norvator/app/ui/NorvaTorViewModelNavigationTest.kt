/*
 * Covers how the view model reaches servers and channels from outside the app: deep links to
 * invites, guild channels and direct messages, an invite opened before sign-in, a channel deleted
 * on the server, and the order of the explorer's member list. The NorvaTorNavigationFixture rule
 * provides the stub-backed accounts, guilds and channel ids. It either hands out a signed-in view
 * model or signs in one the test built. Each step then polls awaitState until the asynchronous
 * load settles.
 */
package ru.norvator.app.ui

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.data.MainTab

@RunWith(RobolectricTestRunner::class)
class NorvaTorViewModelNavigationTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun signedIn() = fixture.signedIn()

    @Test
    fun invitesAndChannelLinksOpenTheirServerAndChannel() {
        val viewModel = signedIn()
        // An invite link joins the chess guild through its code, opens it with a channel selected,
        // and switches to the Servers tab.
        viewModel.openDeepLink(Uri.parse("https://app.example/invite/${fixture.inviteCode}"))
        var state = viewModel.awaitState { it.selectedGuildId == fixture.chessId && !it.messagesLoading && it.selectedChannelId != null }
        assertTrue(state.guilds.any { it.id == fixture.chessId })
        assertEquals(MainTab.Servers, state.selectedTab)

        // A channel link names the guild id, then the channel id.
        viewModel.openDeepLink(Uri.parse("https://app.example/channels/${fixture.guildId}/${fixture.newsId}"))
        state = viewModel.awaitState { it.selectedChannelId == fixture.newsId && it.messages.isNotEmpty() }
        assertEquals(listOf("news item"), state.messages.map { it.content })

        // Using @me in place of a guild id marks a direct-message channel; it opens the
        // conversation on the Messages tab.
        viewModel.openDeepLink(Uri.parse("https://app.example/channels/@me/${fixture.dmId}"))
        state = viewModel.awaitState { it.selectedChannelId == fixture.dmId && it.messages.isNotEmpty() }
        assertTrue(state.dmConversationOpen)
        assertEquals(MainTab.Messages, state.selectedTab)
    }

    @Test
    fun anInviteOpenedSignedOutIsAcceptedAfterSignIn() {
        // Built directly and never signed in, so the invite cannot be accepted yet.
        val viewModel = NorvaTorViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.openDeepLink(Uri.parse("https://app.example/invite/${fixture.inviteCode}"))
        // While signed out, the code is only held as pendingInvite.
        assertEquals(fixture.inviteCode, viewModel.uiState.value.pendingInvite)
        fixture.signedIn(viewModel)
        val state = viewModel.awaitState { it.selectedGuildId == fixture.chessId && it.selectedChannelId != null && !it.messagesLoading }
        // After sign-in the held invite is accepted and then cleared, so it is not accepted twice.
        assertNull(state.pendingInvite)
    }

    @Test
    fun aChannelDeletedOnTheServerShowsAnErrorAndReloadingTheServerDropsIt() {
        val viewModel = signedIn()
        viewModel.selectGuild(fixture.guildId)
        viewModel.awaitState { it.selectedChannelId == fixture.generalId && !it.messagesLoading }
        // Deleted on the server after the view model has loaded the channel list, so the stale
        // channel can still be selected.
        fixture.deleteChannel(fixture.newsId)

        viewModel.selectChannel(fixture.newsId)
        val failed = viewModel.awaitState { it.channelError != null }
        assertNotNull(failed.channelError)
        // A failed selection leaves no messages from the previous channel on show.
        assertTrue(failed.messages.isEmpty())

        viewModel.refreshHomeStructure(fixture.guildId)
        // Reloading drops the deleted channel and falls back to the general channel.
        val reloaded = viewModel.awaitState { s -> s.guildChannels.isNotEmpty() && s.guildChannels.none { it.id == fixture.newsId } && s.selectedChannelId == fixture.generalId && !s.messagesLoading }
        assertEquals(listOf("hello general"), reloaded.messages.map { it.content })
    }

    @Test
    fun theExplorersMembersAreInNameOrder() {
        // Aaron joins after Ann: by id he comes second, by name first.
        runBlocking {
            val aaron = fixture.api.register(NorvaTorRegisterRequest("aaron@example.org", "aaron", "Aaron", "open sesame", "1990-01-01", null, true))
            fixture.api.acceptInvite(aaron.token, fixture.api.createInvite(fixture.annToken, fixture.generalId))
        }
        val viewModel = fixture.inGeneral()
        viewModel.selectExplorerSection(NorvaTorExplorerSection.Members)
        val state = viewModel.awaitState { it.explorer.members.size == 2 }
        // The order is by display name: Aaron and Ann share A, and a sorts before n.
        assertEquals(listOf("Aaron", "Ann"), state.explorer.members.map { it.user.displayName })
    }
}
