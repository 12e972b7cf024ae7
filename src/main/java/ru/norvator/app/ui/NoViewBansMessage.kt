/*
 * Lazy list item text saying the user lacks permission to view bans, passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoViewBansMessage() {
    Text(ru.norvator.app.ui.l10n("Нет разрешения на просмотр блокировок."))
}
