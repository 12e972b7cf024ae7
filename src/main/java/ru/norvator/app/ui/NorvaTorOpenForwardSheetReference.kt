package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "openForwardSheet()V" must match the target's no-argument signature.
 */
internal class NorvaTorOpenForwardSheetReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "openForwardSheet", "openForwardSheet()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).openForwardSheet()
    }
}
