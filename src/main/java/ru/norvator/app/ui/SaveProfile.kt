package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; the receiver is cast to NorvaTorViewModel on invoke.
 */
internal class SaveProfile(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "saveProfile", "saveProfile()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).saveProfile()
    }
}
