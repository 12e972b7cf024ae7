/*
 * Calls refreshCurrentChannel on the constructor's view model, casting the Any?-typed field back
 * before each call.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCurrentChannelRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).refreshCurrentChannel()
    }
}
