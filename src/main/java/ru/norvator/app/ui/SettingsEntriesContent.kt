/*
 * Adds three moderation entries to the caller's column; each passes an empty lambda, and only Ban
 * passes the extra true argument.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private object SettingsEntriesContent {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsEntry("Timeout", "Ограничить сообщения и голос", {})
        SettingsEntry("Kick", "Удалить участника из сервера", {})
        SettingsEntry("Ban", "Забанить по аккаунту и invite", {}, true)
    }
}
