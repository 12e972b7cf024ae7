package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 0 to dismissProfileEditor on the view model.
 */
internal class DismissProfileEditor(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "dismissProfileEditor", "dismissProfileEditor()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissProfileEditor()
    }
}
