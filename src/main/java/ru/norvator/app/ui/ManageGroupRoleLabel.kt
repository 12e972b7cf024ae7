/*
 * Lazy-list item that labels the current user's own row, adding the owner wording when
 * channel.value.ownerId equals currentUserId.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import ru.norvator.app.core.NorvaTorChannel

internal class ManageGroupRoleLabel(
    private val currentUserId: String,
    private val channel: androidx.compose.runtime.MutableState<NorvaTorChannel>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: androidx.compose.foundation.lazy.LazyItemScope,
        p2: Int
    ) {
        // Ownership is checked again on each composition from channel.value. The chosen text
        // passes through l10n and then tr before it is shown.
        val label = l10n(if (channel.value.ownerId == currentUserId) "Вы · владелец группы"
            else "Вы")
        androidx.compose.material3.Text(tr(label))
    }
}
