/*
 * Wraps a close icon button in a composable lambda so it can be passed as a slot. Each tap calls
 * onClose directly.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private fun NorvaTorActiveVoiceContentCloseButton(onClose: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Закрыть") }
}
