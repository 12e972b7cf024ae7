/*
 * Lists the selectable style presets, each with a stored id and a display title, and gives each a
 * default navigation layout.
 */
package ru.norvator.app.core

enum class NorvaTorStylePreset(val id: String, val title: String) {
    Classic("classic", "Классический стиль"),
    Ember("ember", "Ember"),
    Copper("copper", "Copper"),
    Racing("racing", "Racing"),
    Grove("grove", "Grove"),
    Nocturne("nocturne", "Nocturne"),
    Retro98("retro98", "Retro 98");

    val defaultNavigation: NorvaTorNavigationLayout
        get() = when (this) {
            Classic -> NorvaTorNavigationLayout.Current
            Nocturne, Retro98 -> NorvaTorNavigationLayout.Top
            else -> NorvaTorNavigationLayout.Sidebar
        }

    companion object {
        /**
         * Any id that matches no preset resolves to Classic, so this never returns null.
         */
        fun fromId(id: String): NorvaTorStylePreset =
            entries.firstOrNull { it.id == id } ?: Classic
    }
}
