/*
 * Singleton action that does nothing; the factory returns it as the default.
 */
package ru.norvator.app.ui

internal object LocalOpenChannelExplorerNoOp : () -> Unit {
    override fun invoke() = Unit
}
