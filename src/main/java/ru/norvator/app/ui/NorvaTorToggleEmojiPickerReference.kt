/*
 * Forwards the Boolean show flag to NorvaTorViewModel.toggleEmojiPicker, casting the receiver on
 * each invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorToggleEmojiPickerReference(
    private val receiver: Any,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        (receiver as NorvaTorViewModel).toggleEmojiPicker(show)
    }
}
