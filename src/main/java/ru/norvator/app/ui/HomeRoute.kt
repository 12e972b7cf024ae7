/*
 * Closed choice among three home routes, with Root declared first at ordinal zero.
 */
package ru.norvator.app.ui

enum class HomeRoute {
    Root,
    Settings,
    VoiceSettings
}
