/*
 * Maps a friend id to a list item key, for example "42" becomes "friend:42".
 */
package ru.norvator.app.ui

internal object FriendKey : (String) -> Any {
 override fun invoke(it: String): Any = "friend:$it"
}
