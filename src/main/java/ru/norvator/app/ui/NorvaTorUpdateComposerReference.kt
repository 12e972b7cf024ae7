package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorUpdateComposerReference(
    private val receiver: Any,
) : (String) -> Unit {
    /**
     * Casting fails with ClassCastException unless the receiver is a NorvaTorViewModel.
     */
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).updateComposer(text)
    }
}
