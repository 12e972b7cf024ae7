package ru.norvator.app.ui

/**
 * Returns null for any item, whatever its value or type.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
