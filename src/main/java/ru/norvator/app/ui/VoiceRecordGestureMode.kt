/*
 * Three outcomes a voice record gesture can select: send, cancel or lock.
 */
package ru.norvator.app.ui

enum class VoiceRecordGestureMode {
    Send,
    Cancel,
    Lock
}
