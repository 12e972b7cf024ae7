/*
 * Completion callback after a removal is saved: it throws away the pending draft and its error
 * text, then closes the removal confirmation.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperSaveAndClose(
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val imageError: MutableState<String?>,
    private val removeConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        clearWallpaperDraft(draft, imageError)
        writeConfirmFlag(removeConfirmation, false)
    }

}
