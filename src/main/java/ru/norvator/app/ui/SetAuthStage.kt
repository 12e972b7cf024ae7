package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetAuthStage(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "setAuthStage", "setAuthStage(Lru/norvator/app/ui/AuthStage;)V", 0),
    (AuthStage) -> Unit {
    /**
     * Forwards the requested stage directly; no transition check happens in this wrapper.
     */
    override fun invoke(stage: AuthStage) {
        (this.receiver as NorvaTorViewModel).setAuthStage(stage)
    }
}
