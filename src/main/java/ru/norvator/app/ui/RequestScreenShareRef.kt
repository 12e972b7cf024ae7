package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls requestScreenShare directly, with no permission callback, unlike the camera and join
 * actions.
 */
private class RequestScreenShareRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "requestScreenShare",
    "requestScreenShare()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).requestScreenShare()
    }
}
