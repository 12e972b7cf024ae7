/*
 * Click handler that passes the pending draft change to onSave with a GuildWallpaperSaveDone
 * callback, which clears the draft and error once called.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperSaveClick(
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val onSave: (NorvaTorGuildWallpaperChange, ()
->
Unit) -> Unit,
    private val imageError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // If the draft holds no change, onSave is never called.
        readWallpaperChange(draft)?.let { change
            ->
            onSave(
                change,
                GuildWallpaperSaveDone(
                    draft,
                    imageError
                )
            )
        }
    }

}
