package ru.norvator.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.core.NorvaTorRegisterRequest

@RunWith(RobolectricTestRunner::class)
class NorvaTorPeopleTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun signedIn(): NorvaTorViewModel {
        val viewModel = NorvaTorViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.awaitState { !it.bootstrapping }
        fixture.signIn(viewModel)
        viewModel.awaitState { it.currentUser != null }
        return viewModel
    }

    private fun registerCat() = runBlocking {
        fixture.api.register(NorvaTorRegisterRequest("cat@example.org", "cat", "Cat", "tuna fish", "1990-01-01", null, true))
    }

    @Test
    fun acceptDeclineCancelRemoveBlockAndUnblock() {
        val cat = registerCat()
        runBlocking {
            fixture.api.sendFriendRequest(fixture.bobToken, fixture.annId)
            fixture.api.sendFriendRequest(cat.token, fixture.annId)
        }
        val viewModel = signedIn()
        viewModel.awaitState { s -> s.relationships.count { it.isIncomingRequest } == 2 }
        fun settled(userId: String, type: Int?) = viewModel.awaitState { s ->
            s.relationshipBusyUserId == null && s.relationships.firstOrNull { it.userId == userId }?.type == type
        }
        viewModel.acceptFriendRequest(fixture.bobId)
        settled(fixture.bobId, 1)
        viewModel.updateRelationship(cat.userId, "remove") // decline
        settled(cat.userId, null)
        viewModel.updateRelationship(cat.userId, "send")
        settled(cat.userId, 4)
        viewModel.updateRelationship(cat.userId, "remove") // cancel
        settled(cat.userId, null)
        viewModel.updateRelationship(fixture.bobId, "remove")
        settled(fixture.bobId, null)
        viewModel.updateRelationship(cat.userId, "block")
        settled(cat.userId, 2)
        viewModel.updateRelationship(cat.userId, "unblock")
        settled(cat.userId, null)
    }

    @Test
    fun conversationsListDmsAndFriendsInOrderAndAFriendsChatOpens() {
        val cat = registerCat()
        runBlocking {
            for ((token, id) in listOf(fixture.bobToken to fixture.bobId, cat.token to cat.userId)) {
                fixture.api.sendFriendRequest(token, fixture.annId)
                fixture.api.acceptFriendRequest(fixture.annToken, id)
            }
        }
        val viewModel = signedIn()
        var state = viewModel.awaitState { s -> s.relationships.count { it.isFriend } == 2 }
        assertEquals(listOf("dm:${fixture.dmId}", "friend:${cat.userId}"), unifiedConversations(state, fixture.annId, "", emptySet()).map { it.key })
        viewModel._uiState.update { it.copy(presences = mapOf(cat.userId to "online")) }
        assertEquals(listOf("friend:${cat.userId}", "dm:${fixture.dmId}"), unifiedConversations(viewModel.uiState.value, fixture.annId, "", emptySet()).map { it.key })

        viewModel.openFriendChat(cat.userId)
        state = viewModel.awaitState { s -> s.dmConversationOpen && s.dmChannels.size == 2 && s.selectedChannelId != fixture.dmId }
        assertNotEquals(null, state.selectedChannelId)
        viewModel.openFriendChat(fixture.bobId)
        state = viewModel.awaitState { it.selectedChannelId == fixture.dmId && it.messages.isNotEmpty() }
        assertEquals(2, state.dmChannels.size)
    }
}
