/*
 * Enumerates four gateway connection states, with no behaviour of their own.
 */
package ru.norvator.app.core

enum class NorvaTorGatewayConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
}
