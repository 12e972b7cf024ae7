/*
 * Looks up the key of the guild at an index by applying key to items.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

internal class GuildItemKeyLookup(
    private val key: (NorvaTorGuild) -> Any,
    private val items: List<NorvaTorGuild>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
