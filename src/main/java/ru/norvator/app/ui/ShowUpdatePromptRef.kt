/*
 * Private no-argument function that calls showUpdatePrompt on the view model passed to its
 * constructor.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowUpdatePromptRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).showUpdatePrompt()
    }
}
