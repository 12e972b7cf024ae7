package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

// Stores at most six hex digits, dropping a leading '#'.
internal fun GuildRoleEditorColorFieldOnValueChange(color: MutableState<String>): Function1<String, Unit> = { it ->
    color.value = it.removePrefix("#").take(6)
}
