/*
 * Renders one lazy-list item: a button that clears the shared error and starts editing a new role
 * whose only field is permissions set to "0". The caller owns all three states.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

internal class GuildAdminItem(
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading busy here makes the item recompose and disable the button while busy is true.
        val enabled = !busy.value
        // Remembered so the click handler stays the same across recompositions
        val onClick = remember(error, edit) {
            {
                error.value = null
                edit.value = GuildEdit.Role(JSONObject().put("permissions", "0"))
            }
        }
        Button(onClick, enabled = enabled, content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_9)
    }
}
