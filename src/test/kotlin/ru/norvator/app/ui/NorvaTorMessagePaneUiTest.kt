/*
 * Drives the message pane of the running app against the stub through the signed-in fixture. It
 * covers sending, pinning, replying, forwarding, rich text, GIF, sticker and call rows, day
 * dividers, the channel explorer's search, members and media, the emoji picker, and attachments
 * opened in the media viewer. Most tests prepare stub data under its lock or through the API
 * before sign-in, open the general channel with openGeneral, act on tagged nodes and then wait on
 * the view model's state, the stub's data or the UI. Playback and document saving are checked
 * through Robolectric's shadows of the activity, content resolver, media player, dialogs and video
 * view.
 */
package ru.norvator.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.swipeLeft
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.isEnabled
import androidx.core.view.children
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertCountEquals
import java.time.LocalDate
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorMessagePaneUiTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Polls for up to 10 seconds until some node matches.
     */
    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theComposerSendsOnTheImeAction() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        // Waits for the general channel's existing message before typing.
        waitFor(hasText("hello general"))

        // The IME action sends; the sent message joins the timeline and the field empties.
        compose.onNodeWithTag("composer-input").performTextInput("from the composer")
        compose.onNodeWithTag("composer-input").performImeAction()
        // One existing message plus the sent one.
        compose.waitUntilLooped { viewModel.uiState.value.messages.size == 2 }
        waitFor(hasText("from the composer") and hasAnyAncestor(hasTestTag("channel-messages")))

        assertEquals(2, viewModel.uiState.value.messages.size)
    }

    /**
     * Opens the general channel and returns the id of its last message, the one the following
     * tests act on.
     */
    private fun openGeneral(): String {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        // The drawer with the server's channels is open over the messages until a channel is picked.
        waitFor(hasTestTag("channel-${fixture.generalId}"))
        compose.onNodeWithTag("channel-${fixture.generalId}").performClick()
        waitFor(hasText("hello general"))
        return viewModel.uiState.value.messages.last().id
    }

    @Test
    fun aLongPressOpensTheActionsSheetAndPins() {
        val id = openGeneral()
        // A long press on that message's row opens the actions sheet.
        compose.onNodeWithTag("message-$id").performTouchInput { longClick() }
        waitFor(hasTestTag("message-actions"))
        compose.onNode(hasText(l10n("Закрепить"))).performClick()
        // Once the pin is applied, the row gains a pinned tag carrying the same id.
        waitFor(hasTestTag("message-pinned-$id"))
    }

    @Test
    fun aSwipeToTheLeftReplies() {
        val id = openGeneral()
        // A left swipe sets the reply target without any menu.
        compose.onNodeWithTag("message-$id").performTouchInput { swipeLeft() }
        waitFor(hasTestTag("composer-reply"))
        assertEquals(id, viewModel.uiState.value.replyTarget?.messageId)
    }

    @Test
    fun aMessageIsForwardedIntoAnotherChannel() {
        val id = openGeneral()
        compose.onNodeWithTag("message-$id").performTouchInput { longClick() }
        waitFor(hasText(l10n("Переслать")))
        compose.onNode(hasText(l10n("Переслать"))).performClick()
        // The forward sheet lists the news channel as a target.
        waitFor(hasTestTag("forward-${fixture.newsId}"))
        compose.onNodeWithTag("forward-${fixture.newsId}").performClick()
        compose.waitUntilLooped {
            // Reads news as Ann through the API; sorting makes the check independent of order, so
            // it passes once the forwarded text sits beside news item.
            runBlocking { fixture.api.fetchMessages(fixture.annToken, fixture.newsId, fixture.annId) }.map { it.content }.sorted() == listOf("hello general", "news item")
        }
    }

    @Test
    fun richTextShowsMentionsAndHidesASpoiler() {
        // Sent before the channel is opened, so it is part of the first fetched messages.
        runBlocking { fixture.api.sendMessage(fixture.annToken, fixture.generalId, "**see** <#${fixture.newsId}> ||secret||", currentUserId = fixture.annId) }
        openGeneral()
        // Marks are dropped, the channel mention shows its name and the spoiler stays hidden. (A tap's
        // text offset is not hit-tested under Robolectric, so the reveal is not driven here.)
        waitFor(hasText("see #news ▇▇▇▇▇▇"))
    }

    @Test
    fun aGifAStickerAndACallMessageShowInTheirRows() {
        // Adds a server sticker with id 700, the id sent below, so its row can show it by name.
        synchronized(fixture.stub.state.lock) {
            fixture.stub.state.guilds.getValue(fixture.guildId).stickers += JSONObject().put("id", "700").put("name", "wave").put("format_type", 1)
        }
        // A GIF goes out as a media embed, a server sticker by its id (as the picker sends them); a ring starts the DM's call.
        val gif = runBlocking { fixture.api.sendExpressionMediaMessage(fixture.annToken, fixture.dmId, "https://app.example/cat.gif", "https://app.example/gifs/cat", false, 1, 1, currentUserId = fixture.annId) }
        val sticker = runBlocking { fixture.api.sendStickerMessage(fixture.annToken, fixture.dmId, "700", currentUserId = fixture.annId) }
        runBlocking { fixture.api.ringChannelCall(fixture.annToken, fixture.dmId, emptyList()) }
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-dm-${fixture.dmId}").performClick()
        // The sticker row shows an image described by the sticker's name.
        waitFor(hasContentDescription("wave") and hasAnyAncestor(hasTestTag("message-${sticker.id}")))
        // The call's message has no text: it gets the fallback line.
        compose.onNode(hasText(tr("Событие в канале")) and hasAnyAncestor(hasTestTag("message-${viewModel.uiState.value.messages.single { it.call != null }.id}"))).assertExists()
        // Scrolls the lazy list to the GIF's key so its row is composed before the check.
        compose.onNodeWithTag("channel-messages").performScrollToKey(gif.id)
        // The GIF row shows its page URL as text.
        compose.onNode(hasText("https://app.example/gifs/cat") and hasAnyAncestor(hasTestTag("message-${gif.id}"))).assertExists()
    }

    @Test
    fun messagesOfOneDaySitUnderOneDividerThatNamesTheDay() {
        runBlocking { fixture.api.sendMessage(fixture.annToken, fixture.generalId, "later", currentUserId = fixture.annId) }
        openGeneral()
        // Both messages are today's, sent moments apart: one divider, named by the date.
        compose.onAllNodes(hasTestTag("day-${LocalDate.now()}")).assertCountEquals(1)
    }

    @Test
    fun theExplorerSearchesTheChannel() {
        openGeneral()
        compose.onNodeWithTag("explorer-open").performClick()
        // The channel's first search finds the server still indexing it.
        waitFor(hasText(tr("Сервер готовит историю для поиска")))
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("channel-explorer"))
        compose.onNode(field).performTextInput("hello")
        compose.onNode(field).performImeAction()
        waitFor(hasText("hello general") and hasAnyAncestor(hasTestTag("channel-explorer")))
        // The explorer's state counts one hit for hello.
        assertEquals(1, viewModel.uiState.value.explorer.total)
    }

    @Test
    fun theExplorersMembersShowAndFindTheNameTheyAreSortedBy() {
        // Bob joins Book club and is «Bart» there.
        runBlocking { fixture.api.acceptInvite(fixture.bobToken, fixture.api.createInvite(fixture.annToken, fixture.generalId)) }
        // His guild nickname is set directly in the stub's member record.
        synchronized(fixture.stub.state.lock) { fixture.stub.state.guilds.getValue(fixture.guildId).members.getValue(fixture.bobId).nick = "Bart" }
        openGeneral()
        compose.onNodeWithTag("explorer-open").performClick()
        compose.onNodeWithTag("explorer-section-Members").performClick()
        waitFor(hasTestTag("explorer-member-${fixture.bobId}") and hasText("Bart"))
        // Typing lower-case bart still matches Bart, and Ann's row is filtered out.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("channel-explorer"))).performTextInput("bart")
        compose.onNodeWithTag("explorer-member-${fixture.annId}").assertDoesNotExist()
        compose.onNodeWithTag("explorer-member-${fixture.bobId}").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun anEmojiFromThePickerGoesIntoTheComposer() {
        openGeneral()
        compose.onNodeWithTag("composer-input").performTextInput("hi ")
        compose.onNodeWithTag("composer-emoji").performClick()
        val emoji = hasText("😀") and hasAnyAncestor(hasTestTag("expression-picker"))
        waitFor(emoji)
        compose.onNode(emoji).performClick()
        // The picked emoji is appended after the text typed before, and the picker closes.
        waitFor(hasTestTag("composer-input") and hasText("hi 😀"))
        assertFalse(viewModel.uiState.value.emojiPickerVisible)
    }

    /** Adds a file to general's message, on the stub's media as an upload puts it. */
    private fun attachToGeneral(id: String, filename: String, type: String, bytes: ByteArray = ByteArray(256)) = synchronized(fixture.stub.state.lock) {
        // The path is both the key in the stub's media map and the tail of the attachment URL.
        val path = "/media/attachments/${fixture.generalId}/$id/$filename"
        fixture.stub.state.media[path] = type to bytes
        // Appends to the last message in general, the one openGeneral returns; with the default
        // bytes the file is 256 bytes long.
        fixture.stub.state.channels.getValue(fixture.generalId).messages.last().attachments.put(JSONObject().put("id", id)
            .put("filename", filename).put("size", bytes.size).put("url", "https://chat.example$path").put("content_type", type))
    }

    @Test
    fun anAttachmentIsSavedToAChosenFileFromTheMediaViewer() {
        attachToGeneral("900", "recipe.txt", "text/plain", "flour, water".toByteArray())
        openGeneral()
        // The file name's clickable node opens the media viewer.
        compose.onNode(hasText("recipe.txt") and hasClickAction()).performClick()
        waitFor(hasTestTag("media-viewer"))
        compose.onNode(hasText(l10n("Сохранить"))).performClick()
        // The viewer asks for the file to write (the system's document picker); the chosen one gets the download.
        val activity = shadowOf(compose.activity)
        var request: ShadowActivity.IntentForResult? = null
        compose.waitUntilLooped {
            // Drains the started activities looking for the document-creation request; firstOrNull
            // lets polling go on while it has not yet been started.
            request = generateSequence { activity.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
            request != null
        }
        // The suggested file name is the attachment's.
        assertEquals("recipe.txt", request!!.intent.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://test.files/saved.txt")
        val written = ByteArrayOutputStream()
        // Writes to the chosen URI are captured in memory so their content can be compared.
        shadowOf(compose.activity.contentResolver).registerOutputStream(chosen, written)
        // The result is delivered on the UI thread once idle, as if the user had picked the file.
        compose.runOnIdle { activity.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(chosen)) }
        waitFor(hasText(l10n("Файл сохранён")))
        // The saved bytes are the attachment's text.
        assertEquals("flour, water", written.toString())
    }

    @Test
    fun aVoiceMessagePlaysInItsRow() {
        val players = mutableListOf<MediaPlayer>()
        // Each created player is collected and reports media of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        attachToGeneral("901", "voice-message-1.m4a", "audio/mp4")
        openGeneral()
        // Its file is downloaded (media needs the session), then the button plays it once the player is prepared.
        val play = hasClickAction() and isEnabled() and hasAnyAncestor(hasTestTag("voice-attachment-901"))
        waitFor(play)
        compose.onNode(play).performClick()
        // Exactly one player was created, and it is playing after the tap.
        compose.runOnIdle { assertTrue(players.single().isPlaying) }
    }

    @Test
    fun aVideoPlaysInTheMediaViewer() {
        attachToGeneral("902", "clip.mp4", "video/mp4")
        openGeneral()
        compose.onNode(hasText("clip.mp4") and hasClickAction()).performClick()
        // Searches a view tree depth first for the first VideoView.
        fun View.video(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.video() }
        // The viewer shows the video in a dialog; polling goes on until that dialog's window holds
        // a VideoView.
        compose.waitUntilLooped { ShadowDialog.getLatestDialog()?.window?.decorView?.video() != null }
        // The platform's player is started on the downloaded file.
        val video = shadowOf(ShadowDialog.getLatestDialog().window!!.decorView.video()!!)
        // The video is played from a local file rather than from a network URL.
        assertTrue(video.videoURIString.startsWith("file:"))
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun anAttachmentInTheExplorersMediaOpensInTheViewer() {
        attachToGeneral("903", "cover.png", "image/png")
        // Marking the channel indexed lets the explorer list its media without the indexing
        // notice.
        synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.generalId).indexed = true }
        openGeneral()
        compose.onNodeWithTag("explorer-open").performClick()
        compose.onNodeWithTag("explorer-section-Media").performClick()
        val file = hasText("cover.png") and hasClickAction() and hasAnyAncestor(hasTestTag("channel-explorer"))
        waitFor(file)
        compose.onNode(file).performClick()
        waitFor(hasTestTag("media-viewer"))
    }
}
