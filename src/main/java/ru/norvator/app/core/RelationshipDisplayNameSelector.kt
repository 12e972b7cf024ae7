/*
 * Case-insensitive sort key for relationships: the display name lowercased under the root locale.
 */
package ru.norvator.app.core

import java.util.Locale

internal object RelationshipDisplayNameSelector : (NorvaTorRelationship) -> Comparable<*> {
    override fun invoke(relationship: NorvaTorRelationship): String = relationship.displayName.lowercase(Locale.ROOT)
}
