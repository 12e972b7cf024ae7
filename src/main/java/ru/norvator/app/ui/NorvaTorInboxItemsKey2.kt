/*
 * Turns a per-item key function into an index-to-key lookup over items.
 */
package ru.norvator.app.ui

private class NorvaTorInboxItemsKey2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must lie inside items.
        return key(items[index])
    }
}
