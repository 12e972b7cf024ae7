package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; a wrong receiver type fails only on invoke.
 */
internal class OpenProfileEditor(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "openProfileEditor", "openProfileEditor()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).openProfileEditor()
    }
}
