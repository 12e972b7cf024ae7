package ru.norvator.app.ui

/**
 * Same index adapter for content type, whose result may be null.
 */
private class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        val item = this.items[i]
        return contentType.invoke(item)
    }
}
