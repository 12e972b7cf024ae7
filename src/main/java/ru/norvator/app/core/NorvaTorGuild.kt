/*
 * Holds a guild's id, name, optional icon and banner URLs and optional wallpaper details.
 */
package ru.norvator.app.core

data class NorvaTorGuild(val id: String, val name: String, val iconUrl: String?, val bannerUrl: String?, val wallpaperHash: String? = null, val wallpaperWidth: Int? = null, val wallpaperHeight: Int? = null, val wallpaperUrl: String? = null)
