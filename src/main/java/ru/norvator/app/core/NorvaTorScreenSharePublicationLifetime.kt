/*
 * Mutes the retained publication when stopped, and mutes at once any publication retained after
 * stop.
 */
package ru.norvator.app.core

internal class NorvaTorScreenSharePublicationLifetime {
    private var markPublicationMuted: (() -> Unit)? = null
    private var stopped = false

    fun retain(markMuted: () -> Unit) {
        markPublicationMuted = markMuted
        if (stopped) markMuted()
    }

    fun stop() {
        stopped = true
        markPublicationMuted?.invoke()
    }
}
