/*
 * Maps a list index to the key function's result for that message in items.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.Message

private class ServerWorkspaceItemKey(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
