/*
 * Emits a chip for each available relationship whose user id is selected. Chips keep the order of
 * the available list, are keyed by user id and share one content type.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorRelationship

 fun LazyListScope.CreateGroupChipList(
    available: List<NorvaTorRelationship>,
    selected: MutableState<Set<String>>,
    working: MutableState<Boolean>
) {
    // An empty selection yields no items.
    val visible = available.filter { item -> selected.value.contains(item.userId) }
    items(
        count = visible.size,
        key = { index -> UserIdSelector(visible[index]) },
        contentType = { index -> NoContentType(visible[index]) }
    ) { index ->
        val relationship = visible[index]
        CreateGroupChipItem(relationship, working, selected)
    }
}
