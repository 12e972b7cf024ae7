/*
 * Renders one selected friend as an input chip that always shows as selected. Clicking it removes
 * the friend's user id from the shared selection set, which drops the chip from the list that
 * produced it.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.norvator.app.core.NorvaTorRelationship

@Composable
 fun LazyItemScope.CreateGroupChipItem(
    relationship: NorvaTorRelationship,
    working: MutableState<Boolean>,
    selected: MutableState<Set<String>>
) {
    // Clicking a chip removes that friend from the selection
    val onClick: () -> Unit = remember(relationship) {
        { selected.value = selected.value - relationship.userId }
    }
    val label: @Composable () -> Unit = { Text(relationship.displayName) }
    // The chip is disabled while working is true, so the selection cannot change during that time.
    val enabled = working.value.not()
    InputChip(
        selected = true,
        onClick = onClick,
        label = label,
        enabled = enabled
    )
}
