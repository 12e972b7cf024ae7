/*
 * Robolectric tests that drive NorvaTorViewModel directly against the fixture's stub server. They
 * cover group membership, friend requests and each relationship change, profile and presence
 * editing, inviting a friend to a server, and the order of the unified conversation list. Each
 * test gets fresh seed data from the fixture and signs Ann in through a new view model. It then
 * calls view-model methods and waits with awaitState, because their results land on the main
 * looper after IO. Server-side effects are checked through the fixture's API, often with another
 * user's token, or by reading the stub state under its lock.
 */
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
import ru.norvator.app.core.NorvaTorCustomStatus
import ru.norvator.app.core.NorvaTorPresenceSettings
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.createGroupConversation
import ru.norvator.app.core.leaveGroupConversation
import ru.norvator.app.core.removeGroupParticipant
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.core.fetchPresenceSettings

/**
 * Native graphics mode gives Bitmap.createBitmap and compress a working implementation, which the
 * avatar test needs to write real PNG bytes to a file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorvaTorPeopleTest {
    /**
     * The fixture runs before each test and closes the stub after it, so every test starts from
     * the same seeded users, guilds and DM.
     */
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun signedIn() = fixture.signedIn()

    /**
     * Only tests that need a third user register Cat; the returned token and userId let them act
     * as Cat or name Cat in requests.
     */
    private fun registerCat() = runBlocking {
        fixture.api.register(NorvaTorRegisterRequest("cat@example.org", "cat", "Cat", "tuna fish", "1990-01-01", null, true))
    }

    /** Ann's group with Bob and Cat, open as the create dialog leaves it; the manage dialog's calls follow. */
    private fun openGroup(viewModel: NorvaTorViewModel, catId: String) =
        runBlocking { fixture.api.createGroupConversation(fixture.annToken, listOf(fixture.bobId, catId), forceNewGroup = true) }
            .also { viewModel.applyPrivateChannel(it, true) }

    /**
     * Reads the group's recipient ids straight from the stub under its lock, so assertions check
     * what the server stored rather than the view model's copy; getValue throws for an unknown id.
     */
    private fun storedRecipients(groupId: String) = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(groupId).recipients.toSet() }

    @Test
    fun theOwnerRemovesAMemberFromTheGroup() {
        val cat = registerCat()
        val viewModel = signedIn()
        val group = openGroup(viewModel, cat.userId)
        // Passing false merges the server's updated group into the state without opening it; the
        // check then covers both the view model's list and the stored recipients.
        viewModel.applyPrivateChannel(runBlocking { fixture.api.removeGroupParticipant(fixture.annToken, group.id, cat.userId) }, false)
        assertTrue(viewModel.uiState.value.dmChannels.first { it.id == group.id }.recipients.none { it.id == cat.userId })
        // Only Cat was removed, so the stored set is exactly Ann and Bob.
        assertEquals(setOf(fixture.annId, fixture.bobId), storedRecipients(group.id))
    }

    @Test
    fun leavingTheGroupClosesAndDropsIt() {
        val cat = registerCat()
        val viewModel = signedIn()
        val group = openGroup(viewModel, cat.userId)
        // openGroup passed true, so the group should be selected and open; waiting here ensures
        // the later close has an open conversation to close.
        viewModel.awaitState { it.selectedChannelId == group.id && it.dmConversationOpen }
        runBlocking { fixture.api.leaveGroupConversation(fixture.annToken, group.id) }
        // The leave goes through the fixture's API rather than the view model, so
        // handlePrivateChannelLeft is called directly to apply it to the UI state.
        viewModel.handlePrivateChannelLeft(group.id)
        val state = viewModel.uiState.value
        assertFalse(state.dmConversationOpen)
        assertTrue(state.dmChannels.none { it.id == group.id })
        // Leaving removes only Ann; the stub keeps the group with Bob and Cat.
        assertEquals(setOf(fixture.bobId, cat.userId), storedRecipients(group.id))
    }

    @Test
    fun addAFriendByTagAndByIdWhileAnUnknownTagShowsTheServersError() {
        val cat = registerCat()
        val viewModel = signedIn()
        viewModel.showAddFriendDialog()
        // A name with a tag; the third request uses a bare user id, so both input forms go through
        // submitAddFriendRequest.
        viewModel.updateAddFriendInput("bob#0001")
        viewModel.submitAddFriendRequest()
        // The gateway may deliver the new request before the submit finishes: wait for both.
        viewModel.awaitState { s -> s.relationships.any { it.userId == fixture.bobId && it.isOutgoingRequest } && !s.addFriendDialogVisible }

        viewModel.showAddFriendDialog()
        viewModel.updateAddFriendInput("nobody#9999")
        viewModel.submitAddFriendRequest()
        // An unknown tag fails on the server, and its message must reach relationshipError word
        // for word while the dialog stays visible.
        val state = viewModel.awaitState { it.relationshipError != null }
        assertEquals("No user with that name", state.relationshipError)
        assertTrue(state.addFriendDialogVisible)

        // The dialog is still open after the error, so the id is typed into it without calling
        // showAddFriendDialog again.
        viewModel.updateAddFriendInput(cat.userId)
        viewModel.submitAddFriendRequest()
        viewModel.awaitState { s -> s.relationships.any { it.userId == cat.userId && it.isOutgoingRequest } && !s.addFriendDialogVisible }
    }

    @Test
    fun theProfileIsEditedWithANewAvatar() {
        val viewModel = signedIn()
        // The PNG is written under the app's cache directory so it can be handed to
        // onProfileImagePicked as a file Uri.
        val png = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "avatar.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        viewModel.openProfileEditor()
        viewModel.updateProfileDraftDisplayName("Ann Reader")
        viewModel.updateProfileDraftBio("Reads a lot")
        // The pick carries the profileEditGeneration read from the state right after
        // openProfileEditor.
        viewModel.onProfileImagePicked(Uri.fromFile(png), banner = false, generation = viewModel.uiState.value.profileEditGeneration)
        // Reading the picked image is asynchronous; waiting until it is a data URI and loading has
        // stopped means saveProfile sees the new avatar.
        viewModel.awaitState { it.profileAvatarChange?.dataUri != null && !it.profileImageLoading }
        viewModel.saveProfile()
        val user = viewModel.awaitState { !it.profileEditorVisible }.currentUser!!
        assertEquals("Ann Reader", user.displayName)
        assertNotEquals(null, user.avatarUrl)
        // The bio is read back from the server with Bob's token, showing it was stored and is
        // visible to another user.
        assertEquals("Reads a lot", runBlocking { fixture.api.fetchUserProfile(fixture.bobToken, fixture.annId) }.bio)
    }

    @Test
    fun aPresenceWithACustomStatusThatExpiresIsSaved() {
        val viewModel = signedIn()
        viewModel.openPresenceEditor()
        val expires = "2030-01-01T00:00:00.000Z"
        // The exact expiresAt string passed here must come back unchanged in the saved settings.
        viewModel.savePresence(NorvaTorPresenceSettings("dnd", NorvaTorCustomStatus(text = "Reading", emojiName = "book", expiresAt = expires)))
        // Waits for both the editor to close and the save to finish before reading
        // presenceSettings.
        val saved = viewModel.awaitState { !it.presenceEditorVisible && !it.presenceSaving }.presenceSettings
        assertEquals("dnd", saved.status)
        assertEquals(expires, saved.customStatus?.expiresAt)
        // Fetching with Ann's token confirms the server stored the custom status, not just the
        // local state.
        assertEquals("Reading", runBlocking { fixture.api.fetchPresenceSettings(fixture.annToken) }.customStatus?.text)
    }

    @Test
    fun aFriendIsInvitedToTheOpenServer() {
        val viewModel = signedIn()
        viewModel.selectGuild(fixture.guildId)
        // Waits for the selected guild's channels to load before the invite is started.
        viewModel.awaitState { it.guildChannels.isNotEmpty() }
        viewModel.showInviteFriendDialog(fixture.bobId)
        assertEquals(fixture.bobId, viewModel.uiState.value.inviteFriendUserId)
        viewModel.inviteFriendToServer(fixture.bobId)
        // The dialog is dismissed straight after inviteFriendToServer, so the invite is checked
        // only through its effect on the server.
        viewModel.dismissInviteFriendDialog()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls Bob's view of the Ann–Bob DM for a message holding an invite path, idling the main
        // looper between polls so the view model's coroutine can resume; fails after 10 seconds.
        while (runBlocking { fixture.api.fetchMessages(fixture.bobToken, fixture.dmId, currentUserId = fixture.bobId) }.none { it.content.contains("/invite/") }) {
            check(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun acceptDeclineCancelRemoveBlockAndUnblock() {
        val cat = registerCat()
        runBlocking {
            fixture.api.sendFriendRequest(fixture.bobToken, fixture.annId)
            fixture.api.sendFriendRequest(cat.token, fixture.annId)
        }
        val viewModel = signedIn()
        // Bob and Cat sent their requests before sign-in, so both must show as incoming before any
        // action runs.
        viewModel.awaitState { s -> s.relationships.count { it.isIncomingRequest } == 2 }
        // settled waits until no relationship action is in flight and the user's relationship type
        // equals the expected value; null means the user has no entry at all.
        fun settled(userId: String, type: Int?) = viewModel.awaitState { s ->
            s.relationshipBusyUserId == null && s.relationships.firstOrNull { it.userId == userId }?.type == type
        }
        viewModel.acceptFriendRequest(fixture.bobId)
        settled(fixture.bobId, 1)
        viewModel.updateRelationship(cat.userId, "remove") // decline
        settled(cat.userId, null)
        // After the decline, Ann sends Cat a request herself, so the next remove cancels an
        // outgoing request instead of declining an incoming one.
        viewModel.updateRelationship(cat.userId, "send")
        settled(cat.userId, 4)
        viewModel.updateRelationship(cat.userId, "remove") // cancel
        settled(cat.userId, null)
        // Bob is a friend by now, so removing him ends the friendship; blocking then unblocking
        // Cat must also leave no entry.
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
            // Bob and then Cat each send Ann a request that Ann accepts, so both are friends
            // before sign-in.
            for ((token, id) in listOf(fixture.bobToken to fixture.bobId, cat.token to cat.userId)) {
                fixture.api.sendFriendRequest(token, fixture.annId)
                fixture.api.acceptFriendRequest(fixture.annToken, id)
            }
        }
        val viewModel = signedIn()
        var state = viewModel.awaitState { s -> s.relationships.count { it.isFriend } == 2 }
        // With no presences, the existing Ann–Bob DM comes first and Cat, who has no DM, appears
        // as a friend entry; Bob is not listed a second time.
        assertEquals(listOf("dm:${fixture.dmId}", "friend:${cat.userId}"), unifiedConversations(state, fixture.annId, "", emptySet()).map { it.key })
        // Marking Cat online by writing _uiState directly moves Cat's friend entry ahead of the
        // DM.
        viewModel._uiState.update { it.copy(presences = mapOf(cat.userId to "online")) }
        assertEquals(listOf("friend:${cat.userId}", "dm:${fixture.dmId}"), unifiedConversations(viewModel.uiState.value, fixture.annId, "", emptySet()).map { it.key })

        // Cat has no DM yet, so opening the chat creates one: the wait needs two DM channels and a
        // selection other than the Bob DM.
        viewModel.openFriendChat(cat.userId)
        state = viewModel.awaitState { s -> s.dmConversationOpen && s.dmChannels.size == 2 && s.selectedChannelId != fixture.dmId }
        assertNotEquals(null, state.selectedChannelId)
        // Bob already has a DM, so his chat selects the existing dmId and loads its messages
        // without adding a third channel.
        viewModel.openFriendChat(fixture.bobId)
        state = viewModel.awaitState { it.selectedChannelId == fixture.dmId && it.messages.isNotEmpty() }
        assertEquals(2, state.dmChannels.size)
    }
}
