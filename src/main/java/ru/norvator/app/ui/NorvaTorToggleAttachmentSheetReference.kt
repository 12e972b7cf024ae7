/*
 * Forwards the Boolean show flag to NorvaTorViewModel.toggleAttachmentSheet, casting the receiver
 * on each invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorToggleAttachmentSheetReference(
    private val receiver: Any,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        (receiver as NorvaTorViewModel).toggleAttachmentSheet(show)
    }
}
