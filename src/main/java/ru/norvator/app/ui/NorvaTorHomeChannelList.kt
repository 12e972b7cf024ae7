/*
 * Builds the channel rows of the home drawer inside a lazy list. When applied to a LazyListScope,
 * it adds one ChannelRow per active channel and highlights the row whose id equals the UI state's
 * selected channel id. A tap closes the drawer in the given scope and reports the channel's id.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorUser

internal class NorvaTorHomeChannelList(
    private val activeChannels: List<NorvaTorChannel>,
    private val currentUser: NorvaTorUser,
    private val state: NorvaTorUiState,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onSelectChannel: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.items(
            count = activeChannels.size,
            key = { index -> activeChannels[index].id },
            contentType = { null },
        ) { index ->
            val channel = activeChannels[index]
            ChannelRow(
                channel = channel,
                currentUserId = currentUser.id,
                selected = channel.id == state.selectedChannelId,
            ) {
                // The close is launched rather than awaited, so onSelectChannel runs at once while
                // the drawer animates shut.
                scope.launch { drawerState.close() }
                onSelectChannel(channel.id)
            }
        }
    }
}
