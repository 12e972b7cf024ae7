package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateProfileDraftBio(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, NorvaTorViewModel::class.java, "updateProfileDraftBio", "updateProfileDraftBio(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Each edit is forwarded as typed; no trimming or length limit here.
     */
    override fun invoke(bio: String) {
        (this.receiver as NorvaTorViewModel).updateProfileDraftBio(bio)
    }
}
