/*
 * Shows a switch set by selfDeafened; any toggle calls onDeafen and ignores the requested checked
 * value.
 */
package ru.norvator.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
internal fun SelfDeafenSwitch(selfDeafened: Boolean, onDeafen: () -> Unit) {
    Switch(checked = selfDeafened, onCheckedChange = { onDeafen() })
}
