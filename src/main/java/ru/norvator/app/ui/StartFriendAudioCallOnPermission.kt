/*
 * Starts a friend audio call at once when all needed permissions are granted; otherwise it stores
 * the pending action and user id in the shared states, then asks only for the missing permissions.
 */
package ru.norvator.app.ui

import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import kotlin.jvm.internal.Lambda

internal class StartFriendAudioCallOnPermission(
    private val viewModel: NorvaTorViewModel,
    private val voicePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val pendingVoicePermissionActionState: MutableState<PendingVoicePermissionAction?>,
    private val pendingVoicePermissionUserIdState: MutableState<String?>
) : Lambda<Unit>(1),
    (String) -> Unit {

    override fun invoke(userId: String) {
        val action = PendingVoicePermissionAction.FriendAudioCall
        val permissions = buildList {
            add("android.permission.RECORD_AUDIO")
            // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices check
            // just RECORD_AUDIO.
            if (Build.VERSION.SDK_INT >= 31) {
                add("android.permission.BLUETOOTH_CONNECT")
            }
        }
        // Only the permissions not yet granted are requested
        val missingPermissions = permissions.filter { ContextCompat.checkSelfPermission(context, it) != 0 }
        // Example: API 33 with only RECORD_AUDIO granted leaves [BLUETOOTH_CONNECT] to request.
        if (missingPermissions.isEmpty()) {
            viewModel.startFriendAudioCall(userId)
            return
        }
        // Written before launching so the request's call type and user are recorded.
        pendingVoicePermissionActionState.value = action
        pendingVoicePermissionUserIdState.value = userId
        voicePermissionLauncher.launch(missingPermissions.toTypedArray())
    }
}
