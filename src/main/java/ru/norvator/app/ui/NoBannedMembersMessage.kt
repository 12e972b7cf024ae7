/*
 * Lazy list item text saying that no member is barred from joining, passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoBannedMembersMessage() {
    Text(ru.norvator.app.ui.l10n("Участников с запретом входа нет."))
}
