package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFriendProfile(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    /**
     * Passes the user id through unchanged; invoking with a non-NorvaTorViewModel receiver throws.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).openFriendProfile(userId)
    }
}
