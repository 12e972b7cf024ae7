/*
 * Bundles a user with an optional bio plus mutual friends and guilds.
 */
package ru.norvator.app.core

data class NorvaTorUserProfile(
    val user: NorvaTorUser,
    val bio: String?,
    val mutualFriends: List<NorvaTorUser>,
    val mutualGuilds: List<NorvaTorMutualGuild>,
)
