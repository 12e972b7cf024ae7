/*
 * Closed set of events that DiscoruRuntime.dispatch publishes to its events flow.
 */
package ru.norvator.app.runtime

sealed interface DiscoruRuntimeEvent {
    data object OpenUpdatePrompt : DiscoruRuntimeEvent

    data object StopScreenShare : DiscoruRuntimeEvent
}
