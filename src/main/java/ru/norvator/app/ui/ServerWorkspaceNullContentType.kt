/*
 * Content-type function that returns null for every item it gets.
 */
package ru.norvator.app.ui

private object ServerWorkspaceNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
