/*
 * Builds a checkbox callback that writes the checked flag into hoist.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal fun GuildRoleEditorHoistOnCheckedChange(hoist: MutableState<Boolean>): Function1<Boolean, Unit> = { checked ->
    hoist.value = checked
}
