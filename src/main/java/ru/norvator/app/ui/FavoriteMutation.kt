/*
 * Pairs channel, guild and nullable parent ids with a flag choosing add versus remove.
 */
package ru.norvator.app.ui

data class FavoriteMutation(
    val channelId: String,
    val guildId: String,
    val parentId: String?,
    val add: Boolean,
)
