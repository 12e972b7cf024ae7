package ru.norvator.app.ui

/**
 * A callback that does nothing when it is invoked.
 */
private object EmptyLiveWorkspaceAction1 : () -> Unit {
    override fun invoke() {
    }
}
