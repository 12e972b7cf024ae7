/*
 * Turns the editor's current state into a JSON patch and hands it to onSave. Color and permissions
 * are always included, name is omitted for the everyone role, and hoist and mentionable are sent
 * only for existing non-everyone roles.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.math.BigInteger
import org.json.JSONObject

internal class GuildRoleSaveAction(
    private val everyone: Boolean,
    private val role: JSONObject,
    private val onSave: (JSONObject) -> Unit,
    private val colorState: MutableState<String>,
    private val bitsState: MutableState<BigInteger>,
    private val nameState: MutableState<String>,
    private val hoistState: MutableState<Boolean>,
    private val mentionableState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Color is entered as a hex string
        val patch = JSONObject()
            .put("color", roleColor.toInt(16))
            .put("permissions", roleBits.toString())
        if (!everyone) {
            patch.put("name", roleName.trim())
        }
        if (role.has("id") && !everyone) {
            patch
                .put("hoist", roleHoist)
                .put("mentionable", roleMentionable)
        }
        onSave(patch)
    }

    /**
     * These getters read the states at invoke time, so the latest edits are saved.
     */
    private val roleColor get() = colorState.value
    private val roleBits get() = bitsState.value
    private val roleName get() = nameState.value
    private val roleHoist get() = hoistState.value
    private val roleMentionable get() = mentionableState.value
}
