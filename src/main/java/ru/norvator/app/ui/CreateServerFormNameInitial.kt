/*
 * Initializer that returns a new MutableState holding a fixed default server name each time it is
 * invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CreateServerFormNameInitial : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf("Design Guild")
}
