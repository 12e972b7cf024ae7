package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorApi

@Composable
private fun LazyItemScope.GuildAdminBlockButton(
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
        enabled = !norvaTorGuildAdminDialogLambda12(busy)
    ) { GuildAdminBlockLabel() }
}
