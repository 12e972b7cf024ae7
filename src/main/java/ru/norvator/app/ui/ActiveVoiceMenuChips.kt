/*
 * Adds four action chips to a flow row for the active voice call. Only "Чат" and "Настройки" have
 * handlers: each first sets callControlsOpen to false, then calls onBackToChat or navigates to
 * VoiceSettings. The other two chips get empty click lambdas.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.norvator.app.data.DiscoruScreen

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.ActiveVoiceMenuChips(
    state: DiscoruAppState,
    onBackToChat: () -> Unit,
) {
    SheetChip("Soundboard", onClick = {})
    SheetChip(
        "Чат",
        onClick = remember(state, onBackToChat) {
            {
                state.callControlsOpen = false
                onBackToChat()
            }
        },
    )
    SheetChip("Пригласить", onClick = {})
    SheetChip(
        "Настройки",
        onClick = remember(state) {
            {
                state.callControlsOpen = false
                state.navigate(DiscoruScreen.VoiceSettings)
            }
        },
    )
}
