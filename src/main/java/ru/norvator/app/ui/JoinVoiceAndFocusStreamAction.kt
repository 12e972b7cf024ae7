/*
 * Zero-argument callback that sends PendingVoicePermissionAction.JoinVoiceAndFocusStream to the
 * supplied requestVoicePermissionAction on every call, carrying no state of its own.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

internal class JoinVoiceAndFocusStreamAction(
    private val requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        requestVoicePermissionAction(PendingVoicePermissionAction.JoinVoiceAndFocusStream)
    }
}
