package ru.norvator.app.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
