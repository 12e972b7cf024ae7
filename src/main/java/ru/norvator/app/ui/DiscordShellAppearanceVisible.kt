/*
 * Each call creates a new Compose MutableState starting at false; callers must remember it to keep
 * it across recompositions.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DiscordShellAppearanceVisible : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
