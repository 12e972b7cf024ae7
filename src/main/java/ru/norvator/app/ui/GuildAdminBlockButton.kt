package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorApi

@Composable
internal fun LazyItemScope.GuildAdminBlockButton(
    busy: MutableState<Boolean>,
    api: NorvaTorApi,
    guildId: String,
    editor: GuildEdit?,
    confirm: MutableState<GuildConfirmation?>,
) {
    // A new click handler is built on every recomposition, and the button stays disabled while
    // norvaTorGuildAdminDialogLambda12(busy) is true.
    OutlinedButton(
        onClick = GuildAdminBlockClick(api, guildId, editor, confirm),
        enabled = !busy.value
    ) { Text(l10n("Заблокировать")) }
}
