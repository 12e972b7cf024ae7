/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.norvator.app.ui

object GuildAdminNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
