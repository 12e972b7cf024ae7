/*
 * Turns an item-level contentType function into an index-based one by applying it to items[index].
 */
package ru.norvator.app.ui

private class ConversationItemContentType<T>(
    private val contentType: (Any?) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = contentType(items[index])
}
