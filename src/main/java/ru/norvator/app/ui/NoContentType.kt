package ru.norvator.app.ui

/**
 * Returns null for every item, so all items share one content type (one shared reuse pool).
 */
object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
