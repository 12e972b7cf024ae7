/*
 * Maps a list index to the key function's result for that item.
 */
package ru.norvator.app.ui

class GuildAdminItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
