/*
 * Cold flow of voice-state maps derived from UI states: each collection subscribes upstream and
 * emits every state's voiceStates map, repeats included, without filtering.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.norvator.app.core.NorvaTorVoiceState

internal class NorvaTorViewModelVoiceStatesFlow(
    private val upstream: Flow<NorvaTorUiState>,
) : Flow<Map<String, NorvaTorVoiceState>> {
    override suspend fun collect(collector: FlowCollector<Map<String, NorvaTorVoiceState>>) {
        upstream.collect(
            NorvaTorViewModelVoiceStatesCollector(
                collector = collector,
            ),
        )
    }
}
