package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; the receiver is cast to NorvaTorViewModel on each invoke.
 */
internal class DismissInviteFriendDialog(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "dismissInviteFriendDialog", "dismissInviteFriendDialog()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissInviteFriendDialog()
    }
}
