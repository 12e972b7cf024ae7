/*
 * Passes an input string to updateAddFriendInput; the receiver is cast to NorvaTorViewModel on
 * invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateAddFriendInput(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(input: String) {
        (this.receiver as NorvaTorViewModel).updateAddFriendInput(input)
    }
}
