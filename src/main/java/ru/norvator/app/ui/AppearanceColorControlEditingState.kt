/*
 * Creates a fresh Compose boolean state, starting false, each time it is invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AppearanceColorControlEditingState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
