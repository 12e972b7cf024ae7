/*
 * One-argument function that passes its Boolean unchanged to setVoicePanelExpanded on the view
 * model held since construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetVoicePanelExpandedRef(model: NorvaTorViewModel) : Function1<Boolean, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setVoicePanelExpanded(p1)
    }
}
