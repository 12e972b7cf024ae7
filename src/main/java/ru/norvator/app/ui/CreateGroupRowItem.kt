/*
 * Renders one friend as a row with a checkbox and a one-line, ellipsized name. Toggling the
 * checkbox adds or removes the user id through friendToggle, and the checkbox is disabled while
 * working is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import ru.norvator.app.core.NorvaTorRelationship

@Composable
 fun LazyItemScope.CreateGroupRowItem(
    friend: NorvaTorRelationship,
    selected: MutableState<Set<String>>,
    working: MutableState<Boolean>
) {
    val isChecked = selected.value.contains(friend.userId)
    val onChecked = remember(friend) { friendToggle(friend, selected) }
    val title = friend.displayName
    val disabled = working.value
    // This holds the current selection size, which is compared with the limit of 9 below.
    val reachedMax = selected.value.size
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Unchecked friends can only be added while fewer than 9 are selected
        val canSelect = !disabled && (isChecked || reachedMax < 9)
        // For example, with 9 selected, unchecked rows are disabled while checked rows stay
        // enabled so they can be removed.
        Checkbox(checked = isChecked, onCheckedChange = onChecked, enabled = canSelect)
        Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
