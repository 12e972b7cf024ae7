package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference with no arguments; the receiver must be a NorvaTorViewModel.
 */
internal class DismissAddFriendDialog(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "dismissAddFriendDialog", "dismissAddFriendDialog()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissAddFriendDialog()
    }
}
