package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls the view model directly with no permission request, unlike ToggleVoiceCameraAction.
 */
private class SwitchVoiceCameraFacingRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "switchVoiceCameraFacing",
    "switchVoiceCameraFacing()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).switchVoiceCameraFacing()
    }
}
