/*
 * One-argument function that forwards its String to watchVoiceScreenShare and returns that call's
 * Boolean result unchanged to the caller.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WatchVoiceScreenShareRef(model: NorvaTorViewModel) : Function1<String, Boolean> {
    private val receiver: Any? = model
    override fun invoke(p1: String): Boolean {
        return (receiver as NorvaTorViewModel).watchVoiceScreenShare(p1)
    }
}
