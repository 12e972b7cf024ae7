/*
 * Checks the view model's message jobs in one channel: sending and replying, editing and deleting,
 * pinning and reactions, and paging back through older history. The NorvaTorNavigationFixture rule
 * supplies a view model already in the general channel with one message, plus the API client,
 * tokens and ids the tests reuse. awaitState polls until each asynchronous job settles. The send
 * helper types into the composer, sends, and waits until sending has ended and the composer is
 * empty.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NorvaTorViewModelMessagesTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun inGeneral() = fixture.inGeneral()

    private fun NorvaTorViewModel.send(text: String): NorvaTorUiState {
        updateComposer(text)
        sendMessage()
        // Both halves are needed: isSending is false before the send starts too, and the empty
        // composer shows the send went through.
        return awaitState { !it.isSending && it.composerText.isEmpty() }
    }

    @Test
    fun blankTextIsRefusedAndAReplyIsSentWithItsTarget() {
        val viewModel = inGeneral()
        // Whitespace-only text counts as blank: nothing is sent and the channel still holds its
        // one message.
        viewModel.updateComposer("   ")
        viewModel.sendMessage()
        assertFalse(viewModel.uiState.value.isSending)
        assertEquals(1, viewModel.uiState.value.messages.size)

        val first = viewModel.uiState.value.messages.single()
        // The reply target is set before sending, so the new message references the first one;
        // afterwards the target is cleared.
        viewModel.replyToMessage(first.id)
        val sent = viewModel.send("a reply")
        val reply = sent.messages.last()
        assertEquals("a reply", reply.content)
        assertEquals(first.id, reply.referencedMessage?.messageId)
        assertNull(sent.replyTarget)
    }

    @Test
    fun editingOwnMessageRestoresTheDraftAndDeleteRemovesIt() {
        val viewModel = inGeneral()
        val own = viewModel.uiState.value.messages.single()
        viewModel.updateComposer("draft")
        // The typed draft is set aside while editing, and the composer takes the message's current
        // text.
        viewModel.beginEditingMessage(own.id)
        assertEquals("hello general", viewModel.uiState.value.composerText)
        viewModel.updateComposer("hello edited")
        viewModel.sendMessage()
        val edited = viewModel.awaitState { !it.isSending && it.editingMessageId == null }
        assertEquals(listOf("hello edited"), edited.messages.map { it.content })
        // After the edit is saved, the draft that was set aside comes back into the composer.
        assertEquals("draft", edited.composerText)

        viewModel.openMessageActions(own.id)
        // Deletion acts on the message chosen through openMessageActions; the wait needs the
        // action finished, the list empty and no action error.
        viewModel.deleteSelectedMessage()
        viewModel.dismissMessageActions()
        assertTrue(viewModel.awaitState { it.busyMessageActions.isEmpty() && it.messages.isEmpty() }.messageActionError == null)
    }

    @Test
    fun pinThenUnpinAndReactThenTakeTheReactionBack() {
        val viewModel = inGeneral()
        val id = viewModel.uiState.value.messages.single().id
        viewModel.openMessageActions(id)
        viewModel.pinSelectedMessage()
        viewModel.awaitState { it.messages.single().pinned && it.busyMessageActions.isEmpty() }
        // The same call unpins a pinned message, so pinning works as a toggle.
        viewModel.pinSelectedMessage()
        viewModel.awaitState { !it.messages.single().pinned && it.busyMessageActions.isEmpty() }

        viewModel.addReactionToSelectedMessage("👍")
        val reacted = viewModel.awaitState { it.messages.single().reactionDetails.isNotEmpty() && it.busyMessageActions.isEmpty() }
        // A reaction added by this account is marked mine.
        assertTrue(reacted.messages.single().reactionDetails.single().mine)
        // Toggling the same emoji on a message the user already reacted to takes the reaction
        // back, leaving no reaction details.
        viewModel.toggleReaction(reacted.messages.single(), "👍")
        viewModel.awaitState { it.messages.single().reactionDetails.isEmpty() && it.busyMessageActions.isEmpty() }
    }

    @Test
    fun olderPagesLoadUntilTheChannelStart() {
        // 60 new messages plus the original give 61 in the channel.
        runBlocking { repeat(60) { fixture.api.sendMessage(fixture.annToken, fixture.generalId, "m$it", currentUserId = fixture.annId) } }
        val viewModel = inGeneral()
        // The first load shows only 50 of the 61.
        assertEquals(50, viewModel.uiState.value.messages.size)
        viewModel.loadOlderMessages()
        val all = viewModel.awaitState { !it.loadingOlderMessages && it.messages.size > 50 }
        // One older page brings the remaining 11, and the oldest is the original greeting.
        assertEquals(61, all.messages.size)
        assertEquals("hello general", all.messages.first().content)
        assertFalse(all.hasMoreMessages)
        // Another server's channel starts again with older pages to load.
        runBlocking { fixture.api.acceptInvite(fixture.annToken, fixture.inviteCode) }
        viewModel.selectGuild(fixture.chessId)
        assertTrue(viewModel.awaitState { it.selectedGuildId == fixture.chessId && !it.messagesLoading && it.guildChannels.isNotEmpty() }.hasMoreMessages)
    }
}
