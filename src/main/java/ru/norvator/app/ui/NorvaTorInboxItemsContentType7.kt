/*
 * Maps a list index to its item's content type by calling the given function.
 */
package ru.norvator.app.ui

private class NorvaTorInboxItemsContentType7<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie inside items.
        return contentType(items[index])
    }
}
