/*
 * Lazy-list item that shows how many of the group's ten slots are taken, counting the current user
 * exactly once.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import ru.norvator.app.core.NorvaTorChannel

internal class ManageGroupMemberCount(
    private val channel: androidx.compose.runtime.MutableState<NorvaTorChannel>,
    private val currentUserId: String,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: androidx.compose.foundation.lazy.LazyItemScope,
        p2: Int
    ) {
        // Other members plus the current user
        val usedSlots = channel.value.recipients.count { it.id != currentUserId } + 1
        androidx.compose.material3.Text(
            trf("Участники: %s / 10", usedSlots.toString()
            ))
    }
}
