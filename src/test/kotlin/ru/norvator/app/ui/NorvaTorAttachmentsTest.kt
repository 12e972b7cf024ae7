/*
 * Sends attachments from the view model in the fixture's general channel and checks what reaches
 * the stub server. One test sends two files picked through a test content provider, the other a
 * voice recording made under a shadowed microphone. State changes are awaited on the view model,
 * and the stub's last message is read while holding its lock.
 */
package ru.norvator.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophoneRecorder::class])
class NorvaTorAttachmentsTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun inGeneral() = fixture.inGeneral()

    private fun lastStubMessage() = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.generalId).messages.last() }

    @Test
    fun twoPickedFilesAreSentWithTheText() {
        // Registers the provider under the "test.files" authority so the Uris built by
        // TestFilesProvider.file can be opened.
        Robolectric.setupContentProvider(TestFilesProvider::class.java, "test.files")
        val viewModel = inGeneral()
        viewModel.toggleAttachmentSheet(true)
        viewModel.importAttachments(listOf(TestFilesProvider.file("notes.txt", "chapter one"), TestFilesProvider.file("list.txt", "tea, milk")))
        val staged = viewModel.awaitState { !it.importingAttachments && it.attachments.size == 2 }
        // Staging the imported files hides the attachment sheet that was opened above.
        assertEquals(false, staged.attachmentSheetVisible)

        viewModel.updateComposer("two files")
        viewModel.sendMessage()
        // Waits until sending has finished and the list holds two messages; staged attachments
        // must be cleared by the send.
        val sent = viewModel.awaitState { !it.isSending && it.messages.size == 2 }
        assertTrue(sent.attachments.isEmpty())
        val message = lastStubMessage()
        assertEquals("two files", message.content)
        assertEquals(listOf("notes.txt", "list.txt"), (0 until message.attachments.length()).map { message.attachments.getJSONObject(it).getString("filename") })
    }

    @Test
    fun aRecordedVoiceMessageIsSentAsItsFile() {
        val viewModel = inGeneral()
        viewModel.startVoiceRecording()
        viewModel.awaitState { it.voiceRecording.isRecording }
        // Lets the recording run for half a second before it is sent.
        Thread.sleep(500)
        viewModel.sendVoiceRecording()
        val state = viewModel.awaitState { it.messages.size == 2 && !it.voiceRecording.isRecording }
        assertEquals(state.messages.last().id, lastStubMessage().id)
        val file = lastStubMessage().attachments.getJSONObject(0)
        assertTrue(file.getString("filename").matches(Regex("voice-message-\\d+\\.m4a")))
        assertEquals(256, file.getInt("size"))
    }
}
