/*
 * Returns the key computed for the item at a given index.
 */
package ru.norvator.app.ui

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
