package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; the receiver is cast to NorvaTorViewModel on each invoke.
 */
internal class DismissInviteFriendDialog(viewModel: Any?) : () -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissInviteFriendDialog()
    }
}
