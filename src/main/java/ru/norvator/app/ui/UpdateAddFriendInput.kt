package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference as (String) -> Unit; the receiver is cast only when invoked.
 */
internal class UpdateAddFriendInput(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "updateAddFriendInput", "updateAddFriendInput(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(input: String) {
        (this.receiver as NorvaTorViewModel).updateAddFriendInput(input)
    }
}
