/*
 * Predicate on strings that answers false for every input value.
 */
package ru.norvator.app.ui

private object DiscordShellAlwaysFalse : (String) -> Boolean {
    override fun invoke(value: String): Boolean = false
}
