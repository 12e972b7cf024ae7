/*
 * Maps the two wallpaper scopes to string ids and back.
 */
package ru.norvator.app.core

enum class NorvaTorWallpaperScope(val id: String) {
    Chat("chat"),
    App("app");

    companion object {
        /**
         * A null or unknown id falls back to Chat.
         */
        fun fromId(id: String?): NorvaTorWallpaperScope = values().firstOrNull { it.id == id } ?: Chat
    }
}
