/*
 * Renders one contact entry in a lazy list. It shows a button with the display name that opens the
 * profile, a status line, the contact's action controls and a divider. The relationship is read
 * from items at index.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ru.norvator.app.core.NorvaTorRelationship

@Composable
private fun LazyItemScope.ContactItemContent(
    items: List<NorvaTorRelationship>,
    index: Int,
    onProfile: (String) -> Unit,
) {
    // index must lie within items, or this throws.
    val relationship = items[index]
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Keyed on onProfile and relationship, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onProfile, relationship) {
            { onProfile(relationship.userId) }
        }
        TextButton(onClick = onClick) { Text(relationship.displayName) }
        // Flags are checked in order, so a blocked contact with a pending request still shows as
        // blocked; with no flag set it shows as a friend.
        val status = if (relationship.isBlocked) {
            l10n("Заблокирован")
        } else if (relationship.isIncomingRequest) {
            l10n("Входящая заявка")
        } else if (relationship.isOutgoingRequest) {
            l10n("Исходящая заявка")
        } else {
            l10n("Друг")
        }
        Text(tr(status), style = MaterialTheme.typography.labelMedium)
        NorvaTorContactActions(relationship.userId, relationship)
        HorizontalDivider()
    }
}
