/*
 * Adapts the details toggle callback into a no-argument action that always passes false.
 */
package ru.norvator.app.ui

internal class CloseDetailsAction(private val onToggleDetails: (Boolean) -> Unit) : () -> Unit {
    override operator fun invoke() {
        onToggleDetails(false)
    }
}
