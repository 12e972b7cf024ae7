/*
 * Turns a per-GIF key function into an index-based one by reading items at that index.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorTenorGif

internal class TenorItemKey(
    private val key: (NorvaTorTenorGif) -> Any,
    private val items: List<NorvaTorTenorGif>
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
