/*
 * Collects runtime events from a flow and routes them into UI state. An update prompt marks
 * updates as checked and refreshes the shared update message and manifest holders. A screen-share
 * stop is forwarded to the app state, and every other event is ignored.
 */
package ru.norvator.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ru.norvator.app.runtime.DiscoruRuntimeEvent
import ru.norvator.app.updates.UpdateManifest

internal class DiscoruAppRuntimeEventCollector(
    private val state: DiscoruAppState,
    private val checkedUpdates: MutableState<Boolean>,
    private val context: Context,
    private val updateMessage: MutableState<String>,
    private val updateManifest: MutableState<UpdateManifest>,
) : FlowCollector<DiscoruRuntimeEvent> {
    override suspend fun emit(event: DiscoruRuntimeEvent) {
                    when (event) {
                        DiscoruRuntimeEvent.OpenUpdatePrompt -> {
                            // The flag is set first, so it is already true when refreshUpdateState
                            // runs.
                            checkedUpdates.value = true
                            refreshUpdateState(context, updateMessage, updateManifest)
                        }
                        DiscoruRuntimeEvent.StopScreenShare -> state.stopScreenShare()
                        else -> {}
                    }
                }
}
