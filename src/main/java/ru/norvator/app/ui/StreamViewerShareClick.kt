/*
 * Share button callback for the stream viewer; invoking it has no effect.
 */
package ru.norvator.app.ui

internal object StreamViewerShareClick : () -> Unit {
    override fun invoke() = Unit
}
