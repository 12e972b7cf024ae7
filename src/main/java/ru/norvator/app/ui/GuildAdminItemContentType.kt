/*
 * Maps a list index to the content-type function's result for that item.
 */
package ru.norvator.app.ui

class GuildAdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
