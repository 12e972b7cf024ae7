package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship

/**
 * Channel and friend are both nullable (absent by default), and the constructor never requires either one.
 */
internal data class UnifiedConversation(
    val key: String,
    val title: String,
    val channel: NorvaTorChannel? = null,
    val friend: NorvaTorRelationship? = null,
)
