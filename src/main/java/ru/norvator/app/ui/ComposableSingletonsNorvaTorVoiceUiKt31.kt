/*
 * Provides one reusable composable that draws a rounded group-add icon tinted lightCard, with a
 * description passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.norvator.app.ui.theme.lightCard

object ComposableSingletonsNorvaTorVoiceUiKt31 {
    /**
     * The non-null description lets accessibility services announce this icon.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.GroupAdd,
            contentDescription = l10n("Пригласить в звонок"),
            tint = lightCard
        )
    }
}
