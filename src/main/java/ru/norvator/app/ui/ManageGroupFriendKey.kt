/*
 * Gives each friend row a lazy-list key of the form friend-<userId>, for example friend-42.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

internal object ManageGroupFriendKey : Function1<NorvaTorRelationship, Any> {
    override fun invoke(
        p1: NorvaTorRelationship
    ) = "friend-${p1.userId}"
}
