/*
 * Checks the parsers that turn server JSON into app models: parseMessage, parseGuild,
 * parseGuildSticker and NorvaTorApi.parseTenorSticker. Every media URL in the expected values is
 * built from the bootstrap's mediaBaseUrl, with a path, a file type and a size query added.
 */
package ru.norvator.app.core

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorParsersTest {
    /**
     * Only mediaBaseUrl shows up in the expected results; the other URLs and the voice flag just
     * complete the constructor.
     */
    private val bootstrap = NorvaTorBootstrap(
        apiBaseUrl = "https://app.example/api/v1",
        mediaBaseUrl = "https://app.example/media",
        gatewayUrl = "wss://app.example/gateway",
        webAppUrl = "https://app.example",
        voiceEnabled = true,
    )

    @Test
    fun messageWithAttachmentsReactionsReferenceAndStickerIsParsed() {
        val json = JSONObject(
            """
            {"id":"10","channel_id":"20","content":"hi","timestamp":"not a time","type":19,"pinned":true,
             "author":{"id":"1","username":"me","avatar":"a_abc","email":"me@x"},
             "attachments":[{"id":"5","url":"https://app.example/media/attachments/5/voice-message-1.m4a",
               "filename":"voice-message-1.m4a","content_type":"audio/mp4","duration":7,"waveform":"AAE="}],
             "reactions":[{"emoji":{"name":"party","id":"77"},"count":3,"me":true},{"emoji":{"name":""},"me":false}],
             "referenced_message":{"id":"9","author":{"username":"bob"},"content":""},
             "call":{"ended_timestamp":"2024-01-01T00:00:00Z"},
             "sticker_items":[{"id":"33","name":"Wave","format_type":4}]}
            """,
        )
        // The author's id "1" matches currentUserId, and reaction "me" flags come through as mine.
        val message = parseMessage(json, bootstrap, currentUserId = "1")

        // Email is dropped from a parsed author, even when the payload carries one.
        assertNull(message.author.email)
        // An avatar hash that starts with "a_" loses that prefix and becomes a gif:
        // avatars/1/abc.gif at size 160.
        assertEquals("https://app.example/media/avatars/1/abc.gif?size=160", message.author.avatarUrl)
        // A timestamp that cannot be parsed is kept exactly as it was sent.
        assertEquals("not a time", message.timestamp)
        assertEquals(19, message.type)
        assertTrue(message.pinned)
        val attachment = message.attachments.single()
        assertEquals(7, attachment.duration)
        assertTrue(attachment.isVoiceMessage)
        // An emoji with an id is keyed as "name:id", and one with an empty name falls back to
        // "reaction". The second reaction has no count and is shown with a count of 1.
        assertEquals(listOf("party:77", "reaction"), message.reactionDetails.map { it.emoji })
        assertEquals(listOf(true, false), message.reactionDetails.map { it.mine })
        assertEquals(listOf("party 3", "reaction 1"), message.reactions)
        // Empty referenced content becomes the placeholder "[Message]".
        assertEquals(NorvaTorMessageReference("9", "bob", "[Message]"), message.referencedMessage)
        // An ended_timestamp in the call object is enough to mark the call ended.
        assertEquals(true, message.call?.ended)
        // Sticker format_type 4 maps to a gif at size 320.
        assertEquals("https://app.example/media/stickers/33.gif?size=320", message.stickers.single().url)
    }

    @Test
    fun guildAndStickerMediaUrlsFollowTheBootstrap() {
        val guild = parseGuild(
            JSONObject("""{"id":"42","name":"G","icon":"abc","wallpaper":"0123abcd","wallpaper_width":0}"""),
            bootstrap,
        )
        // Icons are webp at size 160 and wallpapers are webp at size 2048. A wallpaper_width of 0
        // comes back as null.
        assertEquals("https://app.example/media/icons/42/abc.webp?size=160", guild.iconUrl)
        assertEquals("https://app.example/media/wallpapers/42/0123abcd.webp?size=2048", guild.wallpaperUrl)
        assertNull(guild.wallpaperWidth)
        // Blank and empty tags are dropped, a missing name becomes "Sticker", and a missing format
        // gives webp.
        val sticker = parseGuildSticker(JSONObject("""{"id":"8","tags":["a"," ",""]}"""), bootstrap, "42")
        assertEquals("https://app.example/media/stickers/8.webp?size=320", sticker.url)
        assertEquals(listOf("a"), sticker.tags)
        assertEquals("Sticker", sticker.name)
        // A Tenor sticker sends its media (src, else proxy_src, else url) and shares its page url.
        val tenor = NorvaTorApi().parseTenorSticker(JSONObject("""{"id":"t1","url":"https://tenor.example/v/1","proxy_src":"https://m.example/1.gif"}"""))
        assertEquals("https://m.example/1.gif", tenor.url)
        assertEquals("https://tenor.example/v/1", tenor.shareUrl)
        assertEquals("t1", tenor.tenorId)
        // No src is given here, so proxy_src becomes the media URL.
        assertTrue(tenor.isExternal)
    }
}
