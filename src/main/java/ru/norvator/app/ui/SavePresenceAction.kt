/*
 * Forwards the received presence settings to the view model's savePresence without changing or
 * checking them.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorPresenceSettings

internal class SavePresenceAction(
    private val viewModel: NorvaTorViewModel
) : (NorvaTorPresenceSettings) -> Unit {
    override fun invoke(settings: NorvaTorPresenceSettings) {
        viewModel.savePresence(settings)
    }
}
