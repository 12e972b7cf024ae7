/*
 * Lists the stages a voice connection can pass through, including reconnecting and failure.
 */
package ru.norvator.app.core

enum class NorvaTorVoiceConnectionState {
    Disconnected,
    WaitingForServer,
    ConnectingRtc,
    Connected,
    Reconnecting,
    Failed,
}
