/*
 * Item function that ignores its argument and returns null for every item.
 */
package ru.norvator.app.ui

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
