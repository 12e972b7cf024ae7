/*
 * File-private copy of ContentTypeLookup; an index outside items throws.
 */
package ru.norvator.app.ui

private class ContentTypeLookupAlt(
    private val contentType: Any?.() -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].contentType()
}
