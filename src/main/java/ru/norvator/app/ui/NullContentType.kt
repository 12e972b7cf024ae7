/*
 * Ignores its argument and always returns null, whatever item it receives.
 */
package ru.norvator.app.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
