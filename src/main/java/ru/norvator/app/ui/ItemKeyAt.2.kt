package ru.norvator.app.ui

/**
 * Adapts a per-item key function to index lookup; i must be within items.
 */
private class ItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<*>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        val item = this.items[i]
        return key.invoke(item)
    }
}
