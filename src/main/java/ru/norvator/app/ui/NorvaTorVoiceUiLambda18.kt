/*
 * Supplies a Material 3 bottom sheet drag handle whose color is a fixed literal, so it does not
 * change with the app theme.
 */
package ru.norvator.app.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object NorvaTorVoiceUiLambda18 : @Composable () -> Unit {
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke() {
        BottomSheetDefaults.DragHandle(
            color = Color(
                0xFF6C_70_7C,
            ),
        )
    }
}
