package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InviteFriendToServer(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "inviteFriendToServer", "inviteFriendToServer(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Forwards the user id as given; no check on it happens here.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).inviteFriendToServer(userId)
    }
}
