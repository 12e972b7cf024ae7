package ru.norvator.app.ui

private object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a distinct type.
     */
    override fun invoke(item: Any?): Any? = null
}
