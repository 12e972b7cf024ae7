/*
 * Forwards each emitted voice-state map to the view model's voice manager, passing only the values
 * and discarding the map keys.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ru.norvator.app.core.NorvaTorVoiceState

internal class NorvaTorViewModelVoiceManagerCollector(
    private val viewModel: NorvaTorViewModel,
) : FlowCollector<Map<String, NorvaTorVoiceState>> {
    override suspend fun emit(value: Map<String, NorvaTorVoiceState>) {
        viewModel.voiceManager.updateVoiceStates(value.values)
    }
}
