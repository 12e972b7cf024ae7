/*
 * Fills a lazy list with one filter chip per admin section; the chip whose index equals the shared
 * section number is shown selected, and tapping a chip stores its index there and clears the
 * shared search query.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("ParamsComparedByRef")
internal class SectionTabsContent(
    private val section: MutableIntState,
    private val query: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // List position becomes the section number, so the fourth chip stores 3; reordering these
        // labels changes which section each stored number opens.
        val labels = listOf(
            l10n("Сервер"),
            l10n("Каналы"),
            l10n("Роли"),
            l10n("Участники"),
            l10n("Блокировки"),
        ).withIndex().toList()
        scope.items(labels) { (tab, label) ->
            FilterChip(
                selected = section.intValue == tab,
                onClick = {
                    // Switching sections starts with an empty search
                    section.intValue = tab
                    query.value = ""
                },
                label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}
