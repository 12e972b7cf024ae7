/*
 * Returns a callback that writes each received Boolean into forceNewGroup.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

 fun forceNewGroupSetter(forceNewGroup: MutableState<Boolean>): (Boolean) -> Unit =
    { value -> forceNewGroup.value = value }
