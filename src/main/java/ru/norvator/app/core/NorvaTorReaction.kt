/*
 * Immutable value for one emoji reaction with its label, count and mine flag.
 */
package ru.norvator.app.core

data class NorvaTorReaction(
    val emoji: String,
    val label: String,
    val count: Int,
    val mine: Boolean,
)
