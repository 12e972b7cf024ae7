package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

// Stores the typed role name as it is; it is trimmed on save.
internal fun GuildRoleEditorNameFieldOnValueChange(name: MutableState<String>): Function1<String, Unit> = { it ->
    setGuildRoleName(name, it)
}
