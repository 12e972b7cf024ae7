package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateAuth(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "updateAuth", "updateAuth(Lkotlin/jvm/functions/Function1;)V", 0),
    ((AuthFormState) -> AuthFormState) -> Unit {
    /**
     * The view model receives the updater function itself, not an already computed AuthFormState.
     */
    override fun invoke(update: (AuthFormState) -> AuthFormState) {
        (this.receiver as NorvaTorViewModel).updateAuth(update)
    }
}
