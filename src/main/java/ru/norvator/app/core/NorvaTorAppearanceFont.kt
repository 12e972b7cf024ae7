/*
 * Font choices with string ids; fromId returns Default for a null or unknown id.
 */
package ru.norvator.app.core

enum class NorvaTorAppearanceFont(
    val id: String,
) {
    Default("default"),
    System("system"),
    Sans("sans"),
    Serif("serif"),
    Monospace("monospace");

    companion object {
        fun fromId(id: String?): NorvaTorAppearanceFont =
            entries.firstOrNull { it.id == id } ?: Default
    }
}
