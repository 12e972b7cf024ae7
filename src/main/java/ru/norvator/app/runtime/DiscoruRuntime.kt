/*
 * Process-wide holder that lets one owner at a time register voice-call actions for other code to
 * invoke, and relays runtime events through a shared flow. registerVoiceActions replaces any
 * earlier owner outright, while unregisterVoiceActions clears the actions only when given that
 * same instance. stopSharing, leaveCall and toggleMute run the registered action and return
 * whether one was present.
 */
package ru.norvator.app.runtime

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object DiscoruRuntime {
    private val _events =
        MutableSharedFlow<DiscoruRuntimeEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<DiscoruRuntimeEvent> = _events.asSharedFlow()
    private var stopSharingAction: (() -> Unit)? = null
    private var leaveCallAction: (() -> Unit)? = null
    private var toggleMuteAction: (() -> Unit)? = null
    private var voiceOwner: Any? = null

    fun registerVoiceActions(
        owner: Any,
        stopSharing: () -> Unit,
        leaveCall: () -> Unit,
        toggleMute: () -> Unit,
    ) {
        voiceOwner = owner
        stopSharingAction = stopSharing
        leaveCallAction = leaveCall
        toggleMuteAction = toggleMute
    }

    fun unregisterVoiceActions(owner: Any) {
        if (voiceOwner !== owner) return
        voiceOwner = null
        stopSharingAction = null
        leaveCallAction = null
        toggleMuteAction = null
    }

    fun stopSharing(): Boolean {
        val action = stopSharingAction ?: return false
        action()
        return true
    }

    fun leaveCall(): Boolean {
        val action = leaveCallAction ?: return false
        action()
        return true
    }

    fun toggleMute(): Boolean {
        val action = toggleMuteAction ?: return false
        action()
        return true
    }

    fun dispatch(event: DiscoruRuntimeEvent) {
        // The tryEmit result is ignored, so an event is lost if nobody is collecting or all 8
        // buffer slots are full.
        _events.tryEmit(event)
    }
}
