package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AcceptFriendRequest(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "acceptFriendRequest", "acceptFriendRequest(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Forwards the user id unchanged; a wrong receiver type throws on invoke.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).acceptFriendRequest(userId)
    }
}
