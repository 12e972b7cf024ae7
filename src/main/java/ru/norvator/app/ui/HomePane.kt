/*
 * Closed choice among four home panes, with ordinals fixed by declaration order.
 */
package ru.norvator.app.ui

enum class HomePane {
    Chat,
    Profile,
    Settings,
    Voice
}
