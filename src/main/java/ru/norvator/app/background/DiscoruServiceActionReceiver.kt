package ru.norvator.app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.norvator.app.runtime.DiscoruRuntime

/**
 * Receives the actions of the voice and screen-share notifications and hands them to the voice
 * manager through DiscoruRuntime. With no voice manager registered, the action does nothing.
 */
class DiscoruServiceActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_STOP_SHARING -> DiscoruRuntime.stopSharing()
            ACTION_TOGGLE_MUTE -> DiscoruRuntime.toggleMute()
            ACTION_LEAVE_CALL -> DiscoruRuntime.leaveCall()
        }
    }

    companion object {
        const val ACTION_STOP_SHARING = "ru.norvator.app.action.STOP_SHARING"
        const val ACTION_TOGGLE_MUTE = "ru.norvator.app.action.TOGGLE_MUTE"
        const val ACTION_LEAVE_CALL = "ru.norvator.app.action.LEAVE_CALL"
    }
}
