package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * "(Z)V" describes the single Boolean parameter; keep it matching toggleEmojiPicker.
 */
internal class NorvaTorToggleEmojiPickerReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "toggleEmojiPicker", "toggleEmojiPicker(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        (receiver as NorvaTorViewModel).toggleEmojiPicker(show)
    }
}
