/*
 * Confirm handler for removal that gives onSave a NorvaTorGuildWallpaperChange built from null,
 * plus a GuildWallpaperSaveAndClose callback.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperSaveConfirm(
    private val onSave: (NorvaTorGuildWallpaperChange, ()
->
Unit) -> Unit,
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val imageError: MutableState<String?>,
    private val removeConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The draft is not read here, and the draft, error and confirmation flag are reset only if
        // onSave calls the callback.
        onSave(
            NorvaTorGuildWallpaperChange(
                null
            ),
            GuildWallpaperSaveAndClose(
                draft,
                imageError,
                removeConfirmation
            )
        )
    }

}
