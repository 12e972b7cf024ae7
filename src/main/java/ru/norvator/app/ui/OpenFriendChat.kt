/*
 * Passes a user id to openFriendChat; the receiver is cast to NorvaTorViewModel on invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFriendChat(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).openFriendChat(userId)
    }
}
