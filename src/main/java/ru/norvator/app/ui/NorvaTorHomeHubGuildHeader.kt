/*
 * Draws the servers section heading with an add action that empties the guild input, clears
 * channel errors and opens the guild dialog in its choosing mode.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.NorvaTorHomeHubGuildHeader(
    guildInput: MutableState<String>,
    actions: NorvaTorMobileActions,
    guildDialog: MutableState<String?>,
) {
    MobileSectionHeading(
        title = l10n("Серверы"),
        actionLabel = l10n("Добавить"),
        icon = Icons.Rounded.Add,
        onAction = remember(
            guildInput,
            actions,
            guildDialog,
        ) {
            NorvaTorHomeHubGuildHeaderAction(
                actions = actions,
                guildInput = guildInput,
                guildDialog = guildDialog,
            )
        },
    )
}
