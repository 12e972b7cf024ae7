package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateProfileDraftDisplayName(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "updateProfileDraftDisplayName", "updateProfileDraftDisplayName(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Every edit is forwarded as typed; no trimming or validation happens here.
     */
    override fun invoke(name: String) {
        (this.receiver as NorvaTorViewModel).updateProfileDraftDisplayName(name)
    }
}
