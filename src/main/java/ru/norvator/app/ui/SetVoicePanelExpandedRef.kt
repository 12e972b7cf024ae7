package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Boolean is forwarded unchanged, so both true and false reach setVoicePanelExpanded.
 */
private class SetVoicePanelExpandedRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "setVoicePanelExpanded",
    "setVoicePanelExpanded(Z)V",
    0,
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setVoicePanelExpanded(p1)
    }
}
