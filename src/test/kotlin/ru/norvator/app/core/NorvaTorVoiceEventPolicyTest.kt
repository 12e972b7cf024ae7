/*
 * Tests NorvaTorVoiceEventPolicy.acceptsLocalState, which decides whether an incoming voice state
 * belongs to the local voice session. The decision uses the local channel, guild, pending join
 * channel and connection id. The helper's defaults describe a state that matches on every field,
 * and each assertion changes one or two of them.
 */
package ru.norvator.app.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NorvaTorVoiceEventPolicyTest {
    private fun accepts(
        channelId: String? = "c1",
        guildId: String? = "g1",
        pendingChannelId: String? = null,
        connectionId: String? = "k1",
        incomingChannelId: String? = "c1",
        incomingGuildId: String? = "g1",
        incomingConnectionId: String? = "k1",
    ) = NorvaTorVoiceEventPolicy.acceptsLocalState(
        channelId, guildId, pendingChannelId, connectionId, incomingChannelId, incomingGuildId, incomingConnectionId,
    )

    @Test
    fun onlyStatesForTheLocalChannelAndGuildAreAccepted() {
        assertTrue(accepts())
        // Without a local channel, no state is accepted.
        assertFalse(accepts(channelId = null))
        assertFalse(accepts(incomingChannelId = "c2"))
        assertFalse(accepts(incomingGuildId = "g2"))
        // An unknown guild on either side does not reject; a leave (null channel) passes on the connection.
        assertTrue(accepts(guildId = null, incomingGuildId = "g2"))
        assertTrue(accepts(incomingChannelId = null))
    }

    @Test
    fun withAConnectionTheConnectionDecidesAndABlankOneFallsBackToTheChannel() {
        // When both sides have a connection id, a different id rejects the state even if the
        // channel matches.
        assertFalse(accepts(incomingConnectionId = "k2"))
        // A blank incoming connection id is treated as missing, so the matching channel decides.
        assertTrue(accepts(incomingConnectionId = " "))
        // With no incoming connection and no channel, nothing ties the state to this session, so
        // it is rejected.
        assertFalse(accepts(incomingConnectionId = null, incomingChannelId = null))
    }

    @Test
    fun beforeAConnectionExistsOnlyThePendingChannelPasses() {
        // With no connection yet, a state for the pending channel c1 passes whatever connection it
        // names.
        assertTrue(accepts(connectionId = null, pendingChannelId = "c1", incomingConnectionId = "k9"))
        // While a join is pending, a leave (null incoming channel) is rejected.
        assertFalse(accepts(connectionId = null, pendingChannelId = "c1", incomingChannelId = null))
        // Without a pending join any state for the channel passes.
        assertTrue(accepts(connectionId = null, incomingChannelId = null, incomingConnectionId = "k9"))
    }
}
