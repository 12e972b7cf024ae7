/*
 * Each invocation creates a new Compose string state holding an empty query text.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChannelQueryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
