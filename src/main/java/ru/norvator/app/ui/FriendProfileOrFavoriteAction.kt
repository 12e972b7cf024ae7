/*
 * Click handler that prefers the friend's profile; with no friend, it stores the channel's id in
 * shared state for the favorite menu.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship

private class FriendProfileOrFavoriteAction(
    private val friend: NorvaTorRelationship?,
    private val onOpenFriendProfile: (String) -> Unit,
    private val channel: NorvaTorChannel?,
    private val favoriteMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The return stops a set friend from also touching the menu state.
        friend?.let { onOpenFriendProfile(it.userId); return }
        // If the channel is null too, the state keeps its current value.
        channel?.let { favoriteMenu.value = it.id }
    }
}
