/*
 * Lets a collector of voice-state maps collect UI states, forwarding only each state's voiceStates
 * map.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ru.norvator.app.core.NorvaTorVoiceState

internal class NorvaTorViewModelVoiceStatesCollector(
    private val collector: FlowCollector<Map<String, NorvaTorVoiceState>>,
) : FlowCollector<NorvaTorUiState> {
    override suspend fun emit(value: NorvaTorUiState) {
        collector.emit(value.voiceStates)
    }
}
