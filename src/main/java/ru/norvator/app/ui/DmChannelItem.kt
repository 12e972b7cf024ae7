package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorUser

/**
 * Draws one DM row for the item at index.
 */
internal class DmChannelItem(private val items: List<Any?>, private val currentUser: NorvaTorUser, private val state: NorvaTorUiState, private val onOpenConversation: (String) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every item must be a NorvaTorChannel and index must be in bounds; otherwise the lookup or
        // cast throws.
        val channel = items[index] as NorvaTorChannel
        // The row is highlighted while its conversation is the open one.
        NorvaTorDmRow(
            channel,
            currentUser,
            channel.id == state.selectedChannelId && state.dmConversationOpen,
            OpenConversationAction(onOpenConversation, channel)
        )
    }

}
