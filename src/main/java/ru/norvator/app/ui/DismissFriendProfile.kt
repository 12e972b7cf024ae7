package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 0 to dismissFriendProfile on the view model.
 */
internal class DismissFriendProfile(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, NorvaTorViewModel::class.java, "dismissFriendProfile", "dismissFriendProfile()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as NorvaTorViewModel).dismissFriendProfile()
    }
}
