/*
 * Enumerates navigation layouts, each keyed by a string id that fromId resolves back.
 */
package ru.norvator.app.core

enum class NorvaTorNavigationLayout(val id: String) {
    Current("current"),
    Sidebar("sidebar"),
    Top("top");

    companion object {
        /**
         * Unknown or null ids fall back to Current, so fromId("grid") returns Current.
         */
        fun fromId(id: String?): NorvaTorNavigationLayout = entries.firstOrNull { it.id == id } ?: Current
    }
}
