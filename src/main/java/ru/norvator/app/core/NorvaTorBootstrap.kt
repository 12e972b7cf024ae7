/*
 * Carries server endpoint URLs and feature flags. Both push flags default to false, and the
 * attachment limit defaults to 25 MB.
 */
package ru.norvator.app.core

data class NorvaTorBootstrap(
    val apiBaseUrl: String,
    val mediaBaseUrl: String,
    val gatewayUrl: String,
    val webAppUrl: String,
    val voiceEnabled: Boolean,
    val nativePushEnabled: Boolean = false,
    val nativePushCapabilityKnown: Boolean = false,
    val attachmentMaxSizeMb: Int = 25
)
