/*
 * File-private copy of ItemKeyLookup; an index outside items throws.
 */
package ru.norvator.app.ui

private class ItemKeyLookupAlt(
    private val key: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].key()
}
