/*
 * Renders a lazy-list panel saying that the server is still preparing the history for search. Its
 * content depends on explorer.loading: while a load is running, the panel shows only a waiting
 * message. Once loading stops, it shows a try-later message and a button that calls the supplied
 * onSearch callback. The instance is itself the item content lambda, so a list can pass it
 * directly to an item slot, and it is redrawn whenever the loading flag changes.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.norvator.app.ui.theme.norvaTorPanelShape

internal class ExplorerSearchItem(
    private val colors: ColorScheme,
    private val explorer: NorvaTorExplorerState,
    private val onSearch: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Surface(
            shape = norvaTorPanelShape(18.dp),
            color = colors.surfaceVariant
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(tr("Сервер готовит историю для поиска"), fontWeight = FontWeight.SemiBold)
                Text(
                    tr(
                        if (explorer.loading) {
                            l10n("Результаты появятся после индексации. Проверяем автоматически…")
                        } else {
                            l10n("Индексация ещё идёт. Повторите поиск немного позже.")
                        }
                    )
                )
                // The retry button appears only when no load is running, so onSearch cannot be
                // fired again while a search is already in progress.
                if (!explorer.loading) {
                    TextButton(onClick = onSearch) {
                        Text(tr("Искать снова"))
                    }
                }
            }
        }
    }
}
