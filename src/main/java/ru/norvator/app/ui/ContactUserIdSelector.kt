/*
 * A function object that returns a relationship's userId.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

private object ContactUserIdSelector : (NorvaTorRelationship) -> String {
    override fun invoke(it: NorvaTorRelationship): String = it.userId
}
