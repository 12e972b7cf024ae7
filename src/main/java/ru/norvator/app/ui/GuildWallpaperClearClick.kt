/*
 * Click handler that throws away the pending wallpaper change by handing both the draft and the
 * error state to clearWallpaperDraft.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperClearClick(
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val imageError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clearWallpaperDraft(draft, imageError)
    }

}
