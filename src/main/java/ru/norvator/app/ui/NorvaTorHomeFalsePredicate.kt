/*
 * A channel-id predicate that answers false for every id.
 */
package ru.norvator.app.ui

internal object NorvaTorHomeFalsePredicate : (String) -> Boolean {
    override fun invoke(channelId: String): Boolean = false
}
