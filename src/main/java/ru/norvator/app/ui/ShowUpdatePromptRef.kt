package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference equality compares the receiver, owner, name and signature given here.
 */
private class ShowUpdatePromptRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "showUpdatePrompt",
    "showUpdatePrompt()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).showUpdatePrompt()
    }
}
