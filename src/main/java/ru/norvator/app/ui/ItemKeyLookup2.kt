/*
 * Maps a list index to the non-null key of that list's item.
 */
package ru.norvator.app.ui

class ItemKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
