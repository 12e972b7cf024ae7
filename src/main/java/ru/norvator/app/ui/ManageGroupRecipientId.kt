/*
 * Uses each recipient's id as its lazy-list key, so ids must be unique within the list.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannelRecipient

internal object ManageGroupRecipientId : Function1<NorvaTorChannelRecipient, Any> {
    override fun invoke(
        p1: NorvaTorChannelRecipient
    ) = p1.id
}
