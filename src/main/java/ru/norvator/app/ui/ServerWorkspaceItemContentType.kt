/*
 * Maps a list index to the contentType result for that message. An index outside items throws.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.Message

private class ServerWorkspaceItemContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
