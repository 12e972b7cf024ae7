/*
 * String callback singleton whose invoke discards the received text and returns.
 */
package ru.norvator.app.ui

internal object AddFriendTextChanged : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
