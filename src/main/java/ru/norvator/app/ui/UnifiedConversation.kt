package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship

/**
 * Channel and friend are both nullable, and the constructor never requires either one.
 */
data class UnifiedConversation(
    val key: String,
    val title: String,
    val channel: NorvaTorChannel?,
    val friend: NorvaTorRelationship?,
)
