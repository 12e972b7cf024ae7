/*
 * Covers sending from the expression picker in the fixture's general channel. A GIF found by
 * searching "cat" is sent as an embed carrying its URL, and its share is logged on the stub
 * together with the query. The server's own sticker is sent by id in sticker items, while a
 * featured sticker is sent as an embed of its share URL. The view model is the application's
 * shared one, reached through norvaTorViewModel.
 */
package ru.norvator.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorExpressionsTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    private fun inGeneral() = fixture.inGeneral(ApplicationProvider.getApplicationContext<Application>().norvaTorViewModel)

    /**
     * Copies the general channel's messages while holding the stub's lock, so the list is not read
     * while the stub changes it.
     */
    private fun stubMessages() = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.generalId).messages.toList() }

    @Test
    fun aGifFromTheSearchIsSentAsItsMediaAndItsShareRegistered() {
        val viewModel = inGeneral()
        viewModel.toggleEmojiPicker(true)
        viewModel.setExpressionTab(NorvaTorExpressionTab.Gif)
        viewModel.updateExpressionSearchQuery("cat")
        // single() asserts that the search returned exactly one GIF.
        val gif = viewModel.awaitState { !it.expressionLoading && it.expressionGifs.isNotEmpty() }.expressionGifs.single()
        assertEquals("happy cat", gif.title)

        viewModel.sendSelectedGif(gif)
        // The sent GIF closes the picker.
        viewModel.awaitState { it.messages.size == 2 && !it.emojiPickerVisible }
        assertEquals(gif.url, stubMessages().last().embeds.getJSONObject(0).getString("url"))
        assertEquals(listOf(gif.id to "cat"), synchronized(fixture.stub.state.lock) { fixture.stub.state.gifShares.map { it.getString("id") to it.getString("q") } })
    }

    @Test
    fun theServersOwnStickerIsSentByIdAndAFeaturedOneAsMedia() {
        synchronized(fixture.stub.state.lock) {
            // The added guild sticker is expected to come first in the picker, as asserted below.
            fixture.stub.state.guilds.getValue(fixture.guildId).stickers += JSONObject().put("id", "700").put("name", "wave").put("format_type", 1)
        }
        val viewModel = inGeneral()
        viewModel.toggleEmojiPicker(true)
        viewModel.setExpressionTab(NorvaTorExpressionTab.Stickers)
        val stickers = viewModel.awaitState { !it.expressionLoading && it.expressionStickers.isNotEmpty() }.expressionStickers
        assertEquals("wave", stickers.first().name)

        viewModel.sendSelectedSticker(stickers.first())
        // A null selectedSticker after the second message shows the first send is complete before
        // the next one starts.
        viewModel.awaitState { it.messages.size == 2 && it.selectedSticker == null }
        viewModel.sendSelectedSticker(stickers.last())
        viewModel.awaitState { it.messages.size == 3 }
        // The last two stub messages are the two sticker sends, in order.
        val (own, featured) = stubMessages().takeLast(2)
        assertEquals("700", own.stickerItems.getJSONObject(0).getString("id"))
        assertEquals(stickers.last().shareUrl, featured.embeds.getJSONObject(0).getString("url"))
    }
}
