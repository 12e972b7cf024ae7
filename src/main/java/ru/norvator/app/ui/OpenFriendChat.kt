package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFriendChat(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "openFriendChat", "openFriendChat(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Forwards userId unchanged; a receiver of another type fails only here, not at construction.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).openFriendChat(userId)
    }
}
