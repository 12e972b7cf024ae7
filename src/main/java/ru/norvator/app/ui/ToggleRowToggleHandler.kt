/*
 * Adapts a no-argument callback to a Boolean listener and drops the new checked value.
 */
package ru.norvator.app.ui

private class ToggleRowToggleHandler(
    private val onToggle: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggle()
    }
}
