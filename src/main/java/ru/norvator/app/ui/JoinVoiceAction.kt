/*
 * Zero-argument callback that hands the fixed action PendingVoicePermissionAction.JoinVoice to the
 * supplied requestVoicePermissionAction function on each call.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

internal class JoinVoiceAction(
    private val requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        requestVoicePermissionAction(PendingVoicePermissionAction.JoinVoice)
    }
}
