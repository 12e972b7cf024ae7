/*
 * Marks a voice video track's source as either the screen or a camera.
 */
package ru.norvator.app.ui

internal enum class VoiceTrackKind {
    Screen,
    Camera
}
