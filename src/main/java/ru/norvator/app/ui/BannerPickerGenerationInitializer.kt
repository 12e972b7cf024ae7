/*
 * Creates a new Compose Long state starting at -1 for the banner picker generation.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object BannerPickerGenerationInitializer : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> {
        return mutableStateOf(-1L)
    }
}
