/*
 * Draws one accepted-friend row of a lazy list from a string key. It derives a user id from the
 * key, finds that user's relationship in the UI state and shows a friend-accepted message on a
 * rounded surface. Clicking the surface opens that user's profile, and rows whose key was already
 * seen are dimmed.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

private class NorvaTorInboxSurfaceItem(
    private val items: List<String>,
    private val state: NorvaTorUiState,
    private val onProfile: (String) -> Unit,
    private val previouslySeen: Set<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val itemKey = items[index]
        // The user id is the part of the item key before the first ':'
        val userId = itemKey.substringBefore(':')
        // A key with no ':' gives the whole key as the user id. The result is null when no
        // relationship has this id, and that null is passed on as friend.
        val relationship = state.relationships.firstOrNull { it.userId == userId }
        Surface(
            onClick = remember(onProfile, userId) { { onProfile(userId) } },
            modifier = Modifier.alpha(if (previouslySeen.contains("friend:${itemKey}")) 0.6f else 1f),
            shape = RoundedCornerShape(16.dp),
        ) {
            FriendAcceptedMessage(
                friend = relationship,
                state = state,
                friendId = userId,
            )
        }
    }
}
