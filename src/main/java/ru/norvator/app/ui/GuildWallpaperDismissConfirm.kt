/*
 * Click handler that closes the removal confirmation by writing false to its flag.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class GuildWallpaperDismissConfirm(
    private val removeConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeConfirmFlag(removeConfirmation, false)
    }

}
