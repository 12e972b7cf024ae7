/*
 * Holds one audio route's id, display name and selected flag.
 */
package ru.norvator.app.core

data class NorvaTorAudioRoute(
    val id: String,
    val name: String,
    val selected: Boolean
)
