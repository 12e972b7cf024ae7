/*
 * Renders one lazy-list item: a button that opens the channel editor for a new channel by putting
 * a fresh channel object into the shared edit state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class NewChannelButtonItem(
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The button is disabled while busy is true; a click clears any earlier error and seeds
        // the new channel with type 0 in an otherwise empty JSON object.
        Button(
            onClick = {
                error.value = null
                edit.value = GuildEdit.Channel(JSONObject().put("type", 0))
            },
            content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_5,
            enabled = !busy.value,
        )
    }
}
