/*
 * Maps a relationship to its user id, which is used as the lazy list item key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

 object UserIdSelector : (NorvaTorRelationship) -> String {
    override fun invoke(item: NorvaTorRelationship): String {
        return item.userId
    }
}
