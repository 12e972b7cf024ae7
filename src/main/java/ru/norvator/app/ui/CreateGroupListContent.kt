/*
 * Fills a lazy list with those friends from available whose display name contains the current
 * query, ignoring case. Each friend is drawn as a CreateGroupRowItem that shares the selected and
 * working state.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

internal class CreateGroupListContent(
    private val available: List<NorvaTorRelationship>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val working: androidx.compose.runtime.MutableState<Boolean>,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(
        p1: androidx.compose.foundation.lazy.LazyListScope
    ) {
        // Filtering happens on every invoke, reading query.value at that moment. For example, the
        // query "an" keeps both "Anna" and "Ivan".
        val filtered = available.filter {
            it.displayName.contains(query.value, ignoreCase = true)
        }
        // Rows are keyed by userId so they keep their identity as the filter changes. Compose
        // requires these keys to be unique within the list.
        p1.items(filtered.size, key = { filtered[it].userId }, contentType = { null }, itemContent = { index -> CreateGroupRowItem(filtered[index], selected, working) }
        )
    }
}
