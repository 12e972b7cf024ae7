/*
 * Callback that GuildWallpaperSaveClick passes to onSave; it clears the draft change and error
 * text through clearWallpaperDraft.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperSaveDone(
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val imageError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clearWallpaperDraft(draft, imageError)
    }

}
