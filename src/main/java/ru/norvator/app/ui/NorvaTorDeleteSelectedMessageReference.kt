package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Equality compares receiver, owner, name and signature, not object identity.
 */
internal class NorvaTorDeleteSelectedMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "deleteSelectedMessage", "deleteSelectedMessage()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).deleteSelectedMessage()
    }
}
