/*
 * Sort key that puts friends first, since false orders before true.
 */
package ru.norvator.app.core

internal object RelationshipNotFriendSelector : (NorvaTorRelationship) -> Comparable<*> {
    override fun invoke(relationship: NorvaTorRelationship): Boolean = !relationship.isFriend
}
