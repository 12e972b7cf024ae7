/*
 * Turns a per-guild content-type function into a lookup by index into items.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

private class GuildItemContentTypeLookup(
    private val contentType: (NorvaTorGuild) -> Any?,
    private val items: List<NorvaTorGuild>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
