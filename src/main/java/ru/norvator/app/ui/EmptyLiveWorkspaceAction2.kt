package ru.norvator.app.ui

/**
 * A callback whose invocation has no effect at all.
 */
private object EmptyLiveWorkspaceAction2 : () -> Unit {
    override fun invoke() {
    }
}
