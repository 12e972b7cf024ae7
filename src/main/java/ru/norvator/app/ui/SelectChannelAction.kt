/*
 * Opens an existing channel for editing: it clears the shared error, then sets edit to a Channel
 * wrapping the given channel object.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectChannelAction(
    private val channel: JSONObject,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
) : () -> Unit {
    override fun invoke() {
        error.value = null
        edit.value = GuildEdit.Channel(channel)
    }
}
