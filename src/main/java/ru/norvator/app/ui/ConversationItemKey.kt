/*
 * Turns an item-level key function into an index lookup by applying it to items[index].
 */
package ru.norvator.app.ui

private class ConversationItemKey<T>(
    private val key: ((Any?) -> Any),
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
