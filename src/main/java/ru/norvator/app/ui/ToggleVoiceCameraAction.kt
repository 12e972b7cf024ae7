/*
 * Zero-argument callback that hands PendingVoicePermissionAction.ToggleVoiceCamera to the supplied
 * requestVoicePermissionAction each time it runs, holding no other state.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

internal class ToggleVoiceCameraAction(
    private val requestVoicePermissionAction: (PendingVoicePermissionAction) -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        requestVoicePermissionAction(PendingVoicePermissionAction.ToggleVoiceCamera)
    }
}
