/*
 * Plain JUnit tests of NorvaTorUpdateOperationGate's tickets. startIfIdle runs its block only when
 * the gate is idle and returns a generation number; a second call while busy returns the same
 * number without running. idleGeneration is null while busy. Calls with a stale or already
 * finished ticket are refused, a start that throws leaves the gate idle, and restoreIfUnchanged
 * succeeds only with the latest idle generation.
 */
package ru.norvator.app.updates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NorvaTorUpdateOperationGateTest {
    @Test
    fun oneOperationAtATimeAndStaleTicketsAreIgnored() {
        val gate = NorvaTorUpdateOperationGate()
        var starts = 0
        val first = gate.startIfIdle { starts++ }
        assertEquals(first, gate.startIfIdle { starts++ })
        assertEquals(1, starts)
        assertNull(gate.idleGeneration())
        assertFalse(gate.withCurrent(first + 1) { error("stale ticket ran") })
        assertTrue(gate.finish(first) {})
        assertFalse(gate.finish(first) { error("finished twice") })
        assertTrue(gate.startIfIdle {} > first)
    }

    @Test
    fun failedStartReleasesTheGate() {
        val gate = NorvaTorUpdateOperationGate()
        runCatching { gate.startIfIdle { throw IllegalStateException("no network") } }
        assertEquals(1L, gate.idleGeneration())
    }

    @Test
    fun restoreIsRefusedOnceAnotherOperationStarted() {
        val gate = NorvaTorUpdateOperationGate()
        val seen = gate.idleGeneration()!!
        gate.finish(gate.startIfIdle {}) {}
        assertFalse(gate.restoreIfUnchanged(seen) { error("restored over a newer operation") })
        assertTrue(gate.restoreIfUnchanged(gate.idleGeneration()!!) {})
    }
}
