package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowInviteFriendDialog(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    /**
     * Single-argument bound reference; invoke throws if the receiver is not a NorvaTorViewModel.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).showInviteFriendDialog(userId)
    }
}
