/*
 * Zero-argument callback that always passes PendingVoicePermissionAction.CurrentDmAudioCall to the
 * injected requestVoicePermissionAction; the Lambda arity of 0 matches its parameterless invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

internal class RequestCurrentDmAudioCall(requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit) :
    Lambda<Unit>(0),
    () -> Unit {

    private val requestVoicePermissionAction = requestVoicePermissionAction

    override fun invoke() {
        requestVoicePermissionAction(PendingVoicePermissionAction.CurrentDmAudioCall)
    }
}
