/*
 * Supplies the composable content of the guild wallpaper button, so its text tracks both the saved
 * wallpaper and any pending change.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorGuildWallpaperChange

internal class GuildWallpaperButtonLabel(
    private val guild: NorvaTorGuild,
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The add prompt appears only when the guild has no wallpaperHash and the draft holds no
        // change; either one switches the label to choosing a new file, and both texts pass
        // through l10n().
        Text(
            text = (if (guild.wallpaperHash == null && readWallpaperChange(draft) == null)
                "Добавить общий фон сервера"
            else
                "Выбрать новый файл изображения").l10n()
        )
    }

}
