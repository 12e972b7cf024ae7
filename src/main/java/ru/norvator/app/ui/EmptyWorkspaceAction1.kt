package ru.norvator.app.ui

/**
 * A callback that does nothing when it is invoked.
 */
private object EmptyWorkspaceAction1 : () -> Unit {
    override fun invoke() {
    }
}
