package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; a wrong receiver type throws ClassCastException on invoke.
 */
internal class SubmitAddFriendRequest(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "submitAddFriendRequest", "submitAddFriendRequest()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).submitAddFriendRequest()
    }
}
