package ru.norvator.app.ui

/**
 * Maps a list index to the content type of that item.
 */
class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
