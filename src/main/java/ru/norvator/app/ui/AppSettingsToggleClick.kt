/*
 * Click handler that flips one toggle. It writes a copy of the captured row, with enabled
 * inverted, into toggles at index.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.norvator.app.data.ToggleRowModel

private class AppSettingsToggleClick(
    private val toggles: SnapshotStateList<ToggleRowModel>,
    private val row: ToggleRowModel,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Assigning a new element is the change that the snapshot list reports to its readers.
        toggles[index] = row.copy(enabled = !row.enabled)
    }
}
