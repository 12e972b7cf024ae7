/*
 * Zero-argument callback forwarding to openProfileEditor; throws if the receiver is not a
 * NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenProfileEditor(viewModel: Any?) : () -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).openProfileEditor()
    }
}
