package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFriendProfile(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "openFriendProfile", "openFriendProfile(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the user id through unchanged; invoking with a non-NorvaTorViewModel receiver throws.
     */
    override fun invoke(userId: String) {
        (this.receiver as NorvaTorViewModel).openFriendProfile(userId)
    }
}
