package ru.norvator.app.ui

/**
 * A callback whose invocation has no effect at all.
 */
private object EmptyWorkspaceAction2 : () -> Unit {
    override fun invoke() {
    }
}
