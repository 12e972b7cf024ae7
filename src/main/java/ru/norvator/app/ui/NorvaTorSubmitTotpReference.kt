package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches submitTotp's "()V" descriptor; it takes no arguments.
 */
internal class NorvaTorSubmitTotpReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "submitTotp", "submitTotp()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).submitTotp()
    }
}
