/*
 * Builds a checkbox callback that adds the friend's user id to the selection when checked and
 * removes it otherwise.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorRelationship

 fun friendToggle(
    friend: NorvaTorRelationship,
    selected: MutableState<Set<String>>
): (Boolean) -> Unit = { checked ->
    val next = if (checked) selected.value + friend.userId
    else selected.value - friend.userId
    selected.value = next
}
