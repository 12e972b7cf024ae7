/*
 * Immutable chat message model carrying author, content, reply reference, attachments, embeds,
 * reactions and call info; the trailing fields have defaults.
 */
package ru.norvator.app.core

data class NorvaTorMessage(
    val id: String,
    val channelId: String,
    val author: NorvaTorUser,
    val content: String,
    val timestamp: String,
    val editedTimestamp: String?,
    val reactions: List<String>,
    val referencedMessage: NorvaTorMessageReference?,
    val attachments: List<NorvaTorMessageAttachment>,
    val embeds: List<NorvaTorMessageEmbed>,
    val call: NorvaTorCallEvent?,
    val type: Int = 0,
    val stickers: List<NorvaTorMessageSticker> = emptyList(),
    val reactionDetails: List<NorvaTorReaction> = emptyList(),
    val pinned: Boolean = false,
) {
    /**
     * Ownership is decided only by the author's id, not by channel or message type.
     */
    fun isMine(currentUserId: String?): Boolean = author.id == currentUserId
}
