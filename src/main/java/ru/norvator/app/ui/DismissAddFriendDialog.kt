package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference with no arguments; the receiver must be a NorvaTorViewModel.
 */
internal class DismissAddFriendDialog(viewModel: Any?) : () -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissAddFriendDialog()
    }
}
