/*
 * Calls the view model to stop watching the screen share.
 */
package ru.norvator.app.ui

class StopWatchingScreenShareAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopWatchingScreenShare()
    }
}
