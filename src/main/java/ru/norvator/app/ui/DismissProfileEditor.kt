/*
 * Zero-argument callback forwarding to dismissProfileEditor; throws if the receiver is not a
 * NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissProfileEditor(viewModel: Any?) : () -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissProfileEditor()
    }
}
