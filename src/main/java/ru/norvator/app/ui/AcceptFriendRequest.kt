/*
 * Adapts NorvaTorViewModel.acceptFriendRequest into a one-string callback; the stored receiver is
 * cast on each call.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AcceptFriendRequest(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).acceptFriendRequest(userId)
    }
}
