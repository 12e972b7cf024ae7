package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "login()V" must stay in step with login's signature.
 */
internal class NorvaTorLoginReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "login", "login()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).login()
    }
}
