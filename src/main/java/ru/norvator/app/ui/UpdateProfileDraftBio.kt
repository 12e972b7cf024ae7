/*
 * Passes a bio string to updateProfileDraftBio; the receiver is cast to NorvaTorViewModel on
 * invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateProfileDraftBio(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(bio: String) {
        (this.receiver as NorvaTorViewModel).updateProfileDraftBio(bio)
    }
}
