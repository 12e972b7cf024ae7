/*
 * Pairs a guild id with a nick for that guild, which may be null.
 */
package ru.norvator.app.core

data class NorvaTorMutualGuild(
    val id: String,
    val nick: String?,
)
