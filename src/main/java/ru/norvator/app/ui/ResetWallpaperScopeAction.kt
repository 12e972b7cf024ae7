/*
 * A callable action that resets the store's wallpaper scope to Chat.
 */
package ru.norvator.app.ui

class ResetWallpaperScopeAction(
    private val store: NorvaTorAppearanceStore,
) : () -> Unit {
    override fun invoke() {
        store.update(WallpaperScopeReset)
    }
}
