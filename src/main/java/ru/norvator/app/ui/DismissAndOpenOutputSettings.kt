/*
 * Merges two callbacks into one that always dismisses first, then opens output settings.
 */
package ru.norvator.app.ui

internal class DismissAndOpenOutputSettings(
    private val onDismiss: () -> Unit,
    private val onOpenOutputSettings: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenOutputSettings()
    }
}
