package ru.norvator.app.ui

/**
 * A callback that does nothing whenever it is invoked.
 */
private object EmptyWorkspaceAction3 : () -> Unit {
    override fun invoke() {
    }
}
