/*
 * Switches the shared edit state to the permissions editor for one channel, keyed by that
 * channel's id, and clears any earlier error first.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectPermissionsAction(
    private val channel: JSONObject,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
) : () -> Unit {
    override fun invoke() {
        error.value = null
        edit.value = GuildEdit.Permissions(channel.getString("id"))
    }
}
