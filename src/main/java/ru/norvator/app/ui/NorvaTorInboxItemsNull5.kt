/*
 * Function object that ignores its argument and always returns null.
 */
package ru.norvator.app.ui

private object NorvaTorInboxItemsNull5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
