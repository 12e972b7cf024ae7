/*
 * Connection state plus display message; defaults describe a disconnected, offline gateway.
 */
package ru.norvator.app.core

data class NorvaTorGatewayStatus(
    val state: NorvaTorGatewayConnectionState = NorvaTorGatewayConnectionState.Disconnected,
    val message: String = "Gateway offline",
)
