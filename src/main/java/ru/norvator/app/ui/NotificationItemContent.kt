/*
 * Lists notifications as cards, each showing a bold title, a muted body and a button labelled with
 * the item's action text.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.data.DiscoruScreen
import ru.norvator.app.ui.theme.lightCard
import ru.norvator.app.ui.theme.mutedText

/**
 * As a ColumnScope extension it can use weight(1f), so the list takes the height left over in the
 * parent Column and scrolls within it.
 */
@Composable
private fun ColumnScope.NotificationsWorkspace(
    state: DiscoruAppState,
    onNavigate: (DiscoruScreen) -> Unit,
) {
    val notifications = state.notifications
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(notifications) { item ->
            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold, color = lightCard)
                    Spacer(Modifier.height(6.dp))
                    Text(item.body, color = mutedText)
                    Spacer(Modifier.height(12.dp))
                    // Remembered per item and onNavigate, so each card keeps one click lambda
                    // across recompositions.
                    val openAction =
                        remember(item, onNavigate) {
                            {
                                // Navigation happens only when the action text exactly equals the
                                // literal "Смотреть", which opens WatchStream. For any other
                                // action text the button is still shown but the click does
                                // nothing.
                                if (item.action == "Смотреть") {
                                    onNavigate(DiscoruScreen.WatchStream)
                                }
                            }
                        }
                    PrimaryButton(item.action, openAction)
                }
            }
        }
    }
}
