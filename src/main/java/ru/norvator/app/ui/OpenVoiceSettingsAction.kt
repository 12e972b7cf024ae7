/*
 * Calls the view model to open the voice settings.
 */
package ru.norvator.app.ui

class OpenVoiceSettingsAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openVoiceSettings()
    }
}
