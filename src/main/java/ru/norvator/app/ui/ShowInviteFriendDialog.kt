package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowInviteFriendDialog(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "showInviteFriendDialog", "showInviteFriendDialog(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Single-argument bound reference; invoke throws if the receiver is not a NorvaTorViewModel.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).showInviteFriendDialog(userId)
    }
}
