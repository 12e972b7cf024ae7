/*
 * Gives every item a null content type, ignoring the item itself.
 */
package ru.norvator.app.ui

private object NullContentTypeAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
