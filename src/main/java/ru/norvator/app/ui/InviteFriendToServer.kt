/*
 * Passes a user id to inviteFriendToServer; the receiver is cast to NorvaTorViewModel each invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InviteFriendToServer(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).inviteFriendToServer(userId)
    }
}
