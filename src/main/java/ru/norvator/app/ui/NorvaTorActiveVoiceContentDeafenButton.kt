/*
 * Builds a composable slot that holds a headset icon button. The lambda captures onDeafen and
 * forwards each click to it unchanged.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private fun NorvaTorActiveVoiceContentDeafenButton(onDeafen: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onDeafen) { Icon(Icons.Rounded.Headset, contentDescription = "Дефен") }
}
