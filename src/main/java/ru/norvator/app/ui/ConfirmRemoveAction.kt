/*
 * Click callback that records the picked recipient by writing it into the shared confirmRemove
 * state. It does not remove anything itself.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannelRecipient

internal class ConfirmRemoveAction(
    private val recipient: NorvaTorChannelRecipient,
    private val confirmRemove: androidx.compose.runtime.MutableState<NorvaTorChannelRecipient?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmRemove.value = recipient
    }
}
