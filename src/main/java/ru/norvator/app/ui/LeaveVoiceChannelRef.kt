package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Leaving calls the view model directly; no permission request is involved here.
 */
private class LeaveVoiceChannelRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "leaveVoiceChannel",
    "leaveVoiceChannel()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).leaveVoiceChannel()
    }
}
