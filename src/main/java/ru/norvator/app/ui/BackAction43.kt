/*
 * Zero-argument callback that delegates back navigation to the shared app state's handleBack.
 */
package ru.norvator.app.ui

private class BackAction43(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.handleBack()
    }
}
