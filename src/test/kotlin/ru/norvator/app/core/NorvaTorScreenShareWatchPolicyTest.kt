/*
 * Tests NorvaTorScreenShareWatchPolicy. update() takes the current screen-share advertisements,
 * and select() picks one of them to watch. viewerStreamKey, outgoingKey, advertised and
 * shouldSubscribe all answer from that selection. An Advertisement holds a guild id (null here), a
 * channel, a user, a connection and a streaming flag. The local connection passed to the calls is
 * k1.
 */
package ru.norvator.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.norvator.app.core.NorvaTorScreenShareWatchPolicy.Advertisement
import ru.norvator.app.core.NorvaTorScreenShareWatchPolicy.Source

class NorvaTorScreenShareWatchPolicyTest {
    /**
     * u2 streams from connection k2 in channel c1, while u3 on k3 advertises but is not streaming.
     */
    private val stream = Advertisement(null, "c1", "u2", "k2", streaming = true)
    private val silent = Advertisement(null, "c1", "u3", "k3", streaming = false)

    /**
     * Each test starts with both advertisements already known.
     */
    private fun policy() = NorvaTorScreenShareWatchPolicy().apply { update(listOf(stream, silent)) }

    @Test
    fun onlyAnAdvertisedStreamOfAnotherConnectionInTheChannelCanBeWatched() {
        val policy = policy()
        // The first four calls are refused for four different reasons. The first is not streaming,
        // the second is in the wrong channel (c9), and the third comes from the local connection
        // itself (k2). The fourth names a user that does not match the advertisement.
        assertFalse(policy.select(silent, null, "c1", "k1"))
        assertFalse(policy.select(stream, null, "c9", "k1"))
        assertFalse(policy.select(stream, null, "c1", "k2"))
        assertFalse(policy.select(stream.copy(userId = "u9"), null, "c1", "k1"))
        assertNull(policy.viewerStreamKey)

        assertTrue(policy.select(stream, null, "c1", "k1"))
        // With a null guild, the key is "dm", then the channel, then the streamer's connection.
        assertEquals("dm:c1:k2", policy.viewerStreamKey)
        // outgoingKey answers only when the channel matches and the asking connection is not the
        // streamer's own.
        assertEquals("dm:c1:k2", policy.outgoingKey(null, "c1", "k1"))
        assertNull(policy.outgoingKey(null, "c9", "k1"))
        assertNull(policy.outgoingKey(null, "c1", "k2"))
        assertTrue(policy.advertised(null, "c1", "u2", "k2"))
        assertFalse(policy.advertised(null, "c1", "u3", "k3"))
    }

    @Test
    fun theSelectionEndsWhenItsAdvertisementChangesOrDisappears() {
        val policy = policy()
        policy.select(stream, null, "c1", "k1")
        // The selected stream's advertisement is unchanged, so a change to another advertisement
        // keeps the selection. The selection is dropped once its own advertisement stops streaming
        // or disappears.
        policy.update(listOf(stream, silent.copy(streaming = true)))
        assertEquals(stream, policy.selection)
        policy.update(listOf(stream.copy(streaming = false)))
        assertNull(policy.selection)

        policy.update(listOf(stream))
        policy.select(stream, null, "c1", "k1")
        policy.update(listOf(silent))
        assertNull(policy.selection)
    }

    @Test
    fun screenMediaIsSubscribedOnlyForTheWatchedStream() {
        val policy = policy()
        // The defaults describe u2's connection k2 in c1, as seen from local connection k1.
        fun subscribe(source: Source, userId: String = "u2", connectionId: String = "k2", canSubscribe: Boolean = true, deafened: Boolean = false) =
            policy.shouldSubscribe(source, null, "c1", userId, connectionId, "k1", canSubscribe, deafened)

        // With nothing selected, microphone audio is subscribed unless deafened, and camera is
        // subscribed even when deafened. Camera is refused when subscribing is not allowed or when
        // the connection is our own, Unknown is always refused, and screen video is refused.
        assertTrue(subscribe(Source.Microphone))
        assertFalse(subscribe(Source.Microphone, deafened = true))
        assertTrue(subscribe(Source.Camera, deafened = true))
        assertFalse(subscribe(Source.Camera, canSubscribe = false))
        assertFalse(subscribe(Source.Camera, connectionId = "k1"))
        assertFalse(subscribe(Source.Unknown))
        assertFalse(subscribe(Source.ScreenVideo))

        policy.select(stream, null, "c1", "k1")
        // Once u2 is selected, u2's screen video is subscribed even when deafened, but its screen
        // audio is not. Another user's screen is still refused.
        assertTrue(subscribe(Source.ScreenVideo))
        assertTrue(subscribe(Source.ScreenVideo, deafened = true))
        assertTrue(subscribe(Source.ScreenAudio))
        assertFalse(subscribe(Source.ScreenAudio, deafened = true))
        assertFalse(subscribe(Source.ScreenVideo, userId = "u3", connectionId = "k3"))
    }
}
