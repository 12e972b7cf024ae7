/*
 * Builds a checkbox callback that copies the checked flag into mentionable.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal fun GuildRoleEditorMentionableOnCheckedChange(mentionable: MutableState<Boolean>): Function1<Boolean, Unit> = { checked ->
    mentionable.value = checked
}
