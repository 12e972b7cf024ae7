/*
 * Shows a Material switch whose checked position mirrors the session's selfDeafened flag. Any flip
 * calls onDeafen whatever the new value is, so the position changes only once the session state
 * updates.
 */
package ru.norvator.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.norvator.app.core.NorvaTorVoiceSessionState

private class NorvaTorVoiceControlsSheetDeafenSwitch(
    private val session: NorvaTorVoiceSessionState,
    private val onDeafen: () -> Unit,
) {
    @Composable
    fun invoke() {
        // Because the handler is remembered and keyed on onDeafen, recomposition reuses one toggle
        // until the callback changes.
        Switch(
            checked = session.selfDeafened,
            onCheckedChange = remember(onDeafen) { NorvaTorVoiceControlsSheetDeafenToggle(onDeafen = onDeafen) },
        )
    }
}
