/*
 * Binds one lazy-list slot to a friend relationship. It reads the relationship at the given index,
 * looks up that user's presence in the shared UI state and passes a remembered click callback to
 * FriendRelationshipRow.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.norvator.app.core.NorvaTorRelationship

internal class FriendRelationshipItem(private val items: List<NorvaTorRelationship>, private val state: NorvaTorUiState, private val onOpenFriendProfile: (String) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val relationship = this.items[index]
        // Users with no entry in presences are shown as "offline".
        val presence = this.state.presences[relationship.userId] ?: "offline"
        // Keyed on the callback and the relationship, so the same lambda is reused across
        // recompositions until either changes.
        val onClick = remember(this.onOpenFriendProfile, relationship) {
            { this.onOpenFriendProfile.invoke(relationship.userId) }
        }
        FriendRelationshipRow(relationship, presence, onClick)
    }
}
