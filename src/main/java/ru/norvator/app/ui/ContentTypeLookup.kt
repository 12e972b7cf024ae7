/*
 * Turns a per-item content type extension into an index lookup over a list.
 */
package ru.norvator.app.ui

internal class ContentTypeLookup(
    private val contentType: Any?.() -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].contentType()
}
