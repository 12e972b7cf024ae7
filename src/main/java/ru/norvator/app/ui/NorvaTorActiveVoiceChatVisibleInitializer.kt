/*
 * Returns a new, independent boolean state initialised to false each time it is called.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NorvaTorActiveVoiceChatVisibleInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
