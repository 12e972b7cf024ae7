/*
 * Turns a per-item key extension into an index lookup that returns a non-null key.
 */
package ru.norvator.app.ui

internal class ItemKeyLookup(
    private val key: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].key()
}
