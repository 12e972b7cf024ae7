/*
 * Collects runtime events and maps two of them to view model calls. An update prompt event
 * triggers refreshUpdates(true), and a stop request ends screen sharing.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.norvator.app.runtime.DiscoruRuntimeEvent

internal class RuntimeEventCollector(
    private val viewModel: NorvaTorViewModel
) : FlowCollector<DiscoruRuntimeEvent> {
    override suspend fun emit(value: DiscoruRuntimeEvent) {
        // Events other than these two fall to the empty else branch and are dropped.
        when (value) {
            DiscoruRuntimeEvent.OpenUpdatePrompt -> viewModel.refreshUpdates(true)
            DiscoruRuntimeEvent.StopScreenShare -> viewModel.stopScreenShare()
            else -> {}
        }
    }
}
