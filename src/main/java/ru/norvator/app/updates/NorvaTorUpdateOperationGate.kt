/*
 * Lets only one update operation run at a time. startIfIdle hands out a fresh, increasing ticket
 * only when no ticket is active. withCurrent and finish run their actions only for the active
 * ticket, and finish clears it. With idleGeneration and restoreIfUnchanged, a caller can run a
 * restore only if no operation has started since.
 */
package ru.norvator.app.updates

internal class NorvaTorUpdateOperationGate {
    private var active: Long? = null
    private var generation = 0L

    @Synchronized
    fun startIfIdle(start: (Long) -> Unit): Long {
        // While busy, this returns the running ticket without calling start.
        active?.let { return it }
        val ticket = generation + 1
        generation = ticket
        active = ticket
        return try {
            start(ticket)
            ticket
        } catch (t: Throwable) {
            active = null
            throw t
        }
    }

    @Synchronized
    fun withCurrent(ticket: Long, action: () -> Unit): Boolean {
        if (active != ticket) return false
        action()
        return true
    }

    @Synchronized
    fun finish(ticket: Long, action: () -> Unit): Boolean {
        if (active != ticket) return false
        try {
            action()
        } finally {
            active = null
        }
        return true
    }

    @Synchronized
    fun idleGeneration(): Long? = generation.takeIf { active == null }

    @Synchronized
    fun restoreIfUnchanged(expectedGeneration: Long, action: () -> Unit): Boolean {
        if (active != null || generation != expectedGeneration) return false
        action()
        return true
    }
}
