/*
 * Heading for a member's role list, drawn as Text inside a lazy list item.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.MemberRolesTitle() {
    // Bold weight marks this as a section title above the list rows.
    Text(
        ru.norvator.app.ui.l10n("Роли участника"),
        fontWeight = FontWeight.Bold,
    )
}
