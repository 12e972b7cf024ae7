/*
 * Zero-argument callback forwarding to dismissFriendProfile; throws if the receiver is not a
 * NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissFriendProfile(viewModel: Any?) : () -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissFriendProfile()
    }
}
