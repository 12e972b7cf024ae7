/*
 * Draws the photo-picker label, which shows an importing message while the shared flag is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class NorvaTorAppearanceChooseLabel(
    private val importing: MutableState<Boolean>,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (importing.value) {
                appearanceText("Загрузка…", "Importing…")
            } else {
                appearanceText("Добавить своё фото", "Choose my photo")
            },
        )
    }

}
