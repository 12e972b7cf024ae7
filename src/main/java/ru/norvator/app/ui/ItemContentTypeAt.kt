/*
 * Returns the content type computed for the item at a given index.
 */
package ru.norvator.app.ui

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
