/*
 * No-argument function that calls toggleVoiceShowSelfPreview on the view model supplied when it
 * was built.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleVoiceShowSelfPreviewRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceShowSelfPreview()
    }
}
