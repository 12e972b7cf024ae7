/*
 * Passes a name string to updateProfileDraftDisplayName; the receiver is cast to NorvaTorViewModel
 * on each invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateProfileDraftDisplayName(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(name: String) {
        (this.receiver as NorvaTorViewModel).updateProfileDraftDisplayName(name)
    }
}
