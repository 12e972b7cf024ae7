/*
 * Maps a stored theme id to a tone, falling back to Dark when the id is null or unknown.
 */
package ru.norvator.app.core

enum class NorvaTorAppearanceTone(val id: String) {
    Dark("dark"),
    Light("light"),
    System("system");

    companion object {
        fun fromId(id: String?): NorvaTorAppearanceTone = entries.firstOrNull { it.id == id } ?: Dark
    }
}
