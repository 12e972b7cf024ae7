package ru.norvator.app.ui

// Maps a lazy-list index to the key of the item at that index.
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; items must match the list's count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
