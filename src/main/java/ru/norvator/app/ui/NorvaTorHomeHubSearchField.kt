/*
 * Single-line search box bound to the shared query state, which the empty-state card also reads to
 * pick its wording.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.norvaTorPanelShape

@Composable
internal fun LazyItemScope.NorvaTorHomeHubSearchField(
    query: MutableState<String>,
) {
    OutlinedTextField(
        value = query.value,
        onValueChange = remember(query) { NorvaTorHomeHubQueryChange(query) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { MobileText("Найти сервер") },
        singleLine = true,
        shape = norvaTorPanelShape(12.dp),
    )
}
