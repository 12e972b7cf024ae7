package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Equal to another reference only if bound to the same receiver.
 */
internal class NorvaTorCancelEditingReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "cancelEditing", "cancelEditing()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelEditing()
    }
}
