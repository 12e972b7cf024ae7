/*
 * Shows a checkbox beside a label in a start-aligned, vertically centered row. The checkbox reads
 * and updates the caller's hoist state through GuildRoleEditorHoistOnCheckedChange and is disabled
 * while busy.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@Composable
internal fun LazyItemScope.GuildRoleEditorHoistRow(hoist: MutableState<Boolean>, busy: Boolean) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember(hoist) keeps one callback across recompositions and builds a new one only when
        // a different state object is passed.
        Checkbox(
            checked = hoist.value,
            onCheckedChange = remember(hoist) { GuildRoleEditorHoistOnCheckedChange(hoist) },
            enabled = !busy
        )
        Text(l10n("Показывать отдельной группой"))
    }
}
