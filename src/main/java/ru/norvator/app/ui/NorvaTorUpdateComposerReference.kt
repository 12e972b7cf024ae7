package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorUpdateComposerReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "updateComposer", "updateComposer(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * Casting fails with ClassCastException unless the receiver is a NorvaTorViewModel.
     */
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).updateComposer(text)
    }
}
