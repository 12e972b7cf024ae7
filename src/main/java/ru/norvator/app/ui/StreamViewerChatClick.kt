/*
 * Chat button callback for the stream viewer; invoking it does nothing.
 */
package ru.norvator.app.ui

internal object StreamViewerChatClick : () -> Unit {
    override fun invoke() = Unit
}
