/*
 * Lists the appearance materials with their stored ids; fromId maps any null or unknown id to
 * Original.
 */
package ru.norvator.app.core

enum class NorvaTorAppearanceMaterial(val id: String) {
    Original("original"),
    Metal("metal"),
    Graphite("graphite"),
    Asphalt("asphalt");

    companion object {
        fun fromId(id: String?): NorvaTorAppearanceMaterial {
            return entries.firstOrNull { it.id == id } ?: Original
        }
    }
}
