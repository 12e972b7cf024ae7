/*
 * Click handler that opens the removal confirmation by writing true to its flag.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class GuildWallpaperRemoveRequest(
    private val removeConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeConfirmFlag(removeConfirmation, true)
    }

}
