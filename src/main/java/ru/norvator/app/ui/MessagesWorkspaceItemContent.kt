/*
 * Shows the visible direct-message threads as a vertically scrolling list with 12 dp gaps, one
 * DmThreadRow per thread, each row opening its own thread through the shared app state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun MessagesWorkspace(state: DiscoruAppState, modifier: Modifier = Modifier) {
    val threads = state.getVisibleThreads()

    LazyColumn(
        modifier = modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each row remembers its click lambda keyed on state and thread, so the same instance is
        // reused across recompositions until either key changes.
        items(threads) { thread ->
            val openThread = remember(state, thread) { { state.openThread(thread) } }
            DmThreadRow(thread, openThread)
        }
    }
}
