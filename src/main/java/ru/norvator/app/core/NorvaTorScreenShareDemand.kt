/*
 * Turns the latest viewer, permission and connection state into publish and unpublish calls on one
 * screen capture at a time. start registers the capture, and update records the state and then
 * either queues a pass or stops. A single worker coroutine per entry loops while a pass is queued,
 * matching the published state to whether anyone needs it. stop detaches the entry first, then
 * tears it down and disposes it once any running worker has finished.
 */
package ru.norvator.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NorvaTorScreenShareDemand(
    private val scope: CoroutineScope,
) {
    interface Capture {
        val ready: Boolean

        val live: Boolean

        val published: Boolean

        suspend fun awaitPreparation()

        suspend fun publish(): Boolean

        fun stopCapture()

        fun unpublishPreservingCapture()

        fun dispose()
    }

    private class Entry(
        val capture: Capture,
        val isCurrent: () -> Boolean,
        val onStopped: (Throwable?) -> Unit,
    ) {
        var viewers = false
        var connected = false
        var permitted = true
        var queued = false
        var work: Job? = null
    }

    private var active: Entry? = null

    val capture: Capture?
        get() = active?.capture

    fun start(
        capture: Capture,
        isCurrent: () -> Boolean,
        onStopped: (Throwable?) -> Unit,
    ) {
        // A second start before stop throws IllegalStateException.
        check(active == null) { "A screen capture is already active" }
        active =
            Entry(
                capture = capture,
                isCurrent = isCurrent,
                onStopped = onStopped,
            )
    }

    fun update(
        hasViewers: Boolean,
        permitted: Boolean,
        connected: Boolean,
    ) {
        val entry = active ?: return
        entry.viewers = hasViewers
        entry.permitted = permitted
        entry.connected = connected
        // A capture that is not ready yet may keep waiting, but once it is ready it must be live,
        // or the demand ends.
        if (entry.isCurrent() && permitted && (!entry.capture.ready || entry.capture.live)) {
            // Repeated updates just set this flag again, so a running worker handles them in one
            // more pass.
            entry.queued = true
            schedule(entry)
        } else {
            stop()
        }
    }

    private fun schedule(entry: Entry) {
        // There is at most one worker per entry. An entry that is not ready gets no worker, and
        // its queued flag stays set for a later update.
        if (active !== entry || entry.work != null || !entry.capture.ready) {
            return
        }
        val job =
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    while (active === entry && entry.queued) {
                        entry.queued = false
                        if (!entry.isCurrent() || !entry.permitted || !entry.capture.live) {
                            stop()
                            break
                        }
                        val needsPublication = entry.viewers && entry.connected
                        when {
                            needsPublication && !entry.capture.published -> {
                                // Running publish as non-cancellable lets it finish even if the
                                // scope is cancelled, and runCatching keeps any exception in the
                                // result.
                                val result = runCatching { withContext(NonCancellable) { entry.capture.publish() } }
                                // stop may have run during publish, and its cleanup then owns this
                                // entry.
                                if (active !== entry) {
                                    break
                                }
                                if (result.getOrNull() == true) {
                                    // Queueing another pass re-checks the state, which may have
                                    // changed while publish was suspended.
                                    entry.queued = true
                                } else {
                                    stop(
                                        result.exceptionOrNull()
                                            ?: IllegalStateException("Screen publication failed"),
                                    )
                                    break
                                }
                            }

                            !needsPublication && entry.capture.published -> {
                                entry.capture.unpublishPreservingCapture()
                            }
                        }
                    }
                } catch (error: Throwable) {
                    if (active === entry) {
                        stop(error)
                    }
                } finally {
                    entry.work = null
                    // A request queued after the loop ended gets a new worker.
                    if (active === entry && entry.queued) {
                        schedule(entry)
                    }
                }
            }
        entry.work = job
        job.start()
    }

    fun stop(error: Throwable? = null) {
        val entry = active ?: return
        // Clearing this first makes schedule and the worker's identity checks stop acting on this
        // entry.
        active = null
        runCatching { entry.capture.stopCapture() }
        runCatching { entry.capture.unpublishPreservingCapture() }
        runCatching { entry.onStopped(error) }

        val pendingWork = entry.work
        // The undispatched start begins cleanup at once in the caller, and NonCancellable lets
        // dispose run even if the scope is cancelled.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) {
                runCatching { entry.capture.awaitPreparation() }
                pendingWork?.join()
                // Unpublishing again after the join undoes a publish that completed after stop
                // began.
                runCatching { entry.capture.unpublishPreservingCapture() }
                runCatching { entry.capture.dispose() }
            }
        }
    }
}
