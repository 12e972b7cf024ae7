/*
 * Immutable candidate record: id, name, Long accent and mutual-server count.
 */
package ru.norvator.app.data

data class FriendCandidate(
    val id: String,
    val name: String,
    val accent: Long,
    val mutualServers: Int,
)
