/*
 * Tests NorvaTorVoiceJoinCoordinator, which keeps one voice-join request in flight at a time.
 * request() returns the request to send now, or null when it must wait. acknowledge() matches a
 * server reply by guild, channel and connection id, and says whether to activate it and which
 * queued request to send next. Replies that are superseded or cancelled get their connection id
 * marked as retired. awaitFreshSession and onReady hold joins back until a socket of a high enough
 * number reports ready.
 */
package ru.norvator.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NorvaTorVoiceJoinCoordinatorTest {
    private val first = NorvaTorVoiceJoinCoordinator.Request("g1", "c1", 1)
    private val second = NorvaTorVoiceJoinCoordinator.Request("g1", "c2", 2)

    @Test
    fun aJoinMadeWhileOneIsInFlightWaitsAndTheSupersededReplyIsRetired() {
        val coordinator = NorvaTorVoiceJoinCoordinator()
        // Nothing is in flight, so the first request goes out at once; the second is held while
        // the server reply is awaited.
        assertEquals(first, coordinator.request(first))
        assertNull(coordinator.request(second))
        assertTrue(coordinator.awaitingServer)

        // The reply to the first request arrives after a newer one was queued. It is not
        // activated, its connection is retired, and the held request is handed back to be sent.
        val stale = coordinator.acknowledge("g1", "c1", "conn-1")!!
        assertFalse(stale.activate)
        assertEquals(second, stale.next)
        assertTrue(coordinator.isRetired("conn-1"))
        // Each connection id is acknowledged once.
        assertNull(coordinator.acknowledge("g1", "c2", "conn-1"))

        // The reply to the latest request is activated and ends the wait; its connection is not
        // retired.
        val current = coordinator.acknowledge("g1", "c2", "conn-2")!!
        assertTrue(current.activate)
        assertNull(current.next)
        assertFalse(coordinator.awaitingServer)
        assertFalse(coordinator.isRetired("conn-2"))
        assertFalse(coordinator.isRetired(null))
    }

    @Test
    fun repliesForAnotherTargetOrWithoutConnectionAreNotAcknowledged() {
        val coordinator = NorvaTorVoiceJoinCoordinator()
        // With no request in flight, there is nothing to acknowledge.
        assertNull(coordinator.acknowledge("g1", "c1", "conn-1"))
        coordinator.request(first)
        assertNull(coordinator.acknowledge("g2", "c1", "conn-1"))
        assertNull(coordinator.acknowledge("g1", "c9", "conn-1"))
        // A blank connection id is rejected just like a mismatched guild or channel.
        assertNull(coordinator.acknowledge("g1", "c1", " "))
        // Missing ids in the reply do not reject it.
        assertTrue(coordinator.acknowledge(null, null, "conn-1")!!.activate)
    }

    @Test
    fun aCancelledJoinIsRetiredWhenItsReplyArrives() {
        val coordinator = NorvaTorVoiceJoinCoordinator()
        coordinator.request(first)
        // Cancelling does not end the wait: the later reply is still consumed, but only to retire
        // its connection.
        coordinator.cancel()
        val reply = coordinator.acknowledge("g1", "c1", "conn-1")!!
        assertFalse(reply.activate)
        assertNull(reply.next)
        assertTrue(coordinator.isRetired("conn-1"))
    }

    @Test
    fun duringAFreshSessionJoinsAreHeldUntilANewEnoughSocketIsReady() {
        val coordinator = NorvaTorVoiceJoinCoordinator()
        coordinator.request(first)
        coordinator.acknowledge("g1", "c1", "conn-1")
        // After this call, socket 5 is not accepted until it reports ready. Requests are held
        // meanwhile, and a ready from socket 4 is too old to release them.
        coordinator.awaitFreshSession(5)
        assertFalse(coordinator.acceptsSocket(5))
        assertTrue(coordinator.waitingForFreshSession)
        assertNull(coordinator.request(second))
        assertNull(coordinator.onReady(4))

        // Ready from socket 5 sends the held request and restarts the wait for the server. From
        // then on, only socket 5 and newer are accepted.
        assertEquals(second, coordinator.onReady(5))
        assertTrue(coordinator.awaitingServer)
        assertFalse(coordinator.acceptsSocket(4))
        assertTrue(coordinator.acceptsSocket(5))
        // The fresh session forgets the connections seen before it.
        assertTrue(coordinator.acknowledge("g1", "c2", "conn-1")!!.activate)
        // A second ready for the same session releases nothing.
        assertNull(coordinator.onReady(6))
    }
}
