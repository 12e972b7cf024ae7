package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds the view model as bound receiver; invoke passes no arguments.
 */
internal class NorvaTorDismissForwardSheetReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "dismissForwardSheet", "dismissForwardSheet()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).dismissForwardSheet()
    }
}
