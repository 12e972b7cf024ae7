/*
 * Maps a relationship to its userId, for example as a per-item key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

private object FriendUserIdSelector : (NorvaTorRelationship) -> Any {
    override fun invoke(relationship: NorvaTorRelationship): Any =
        relationship.userId
}
