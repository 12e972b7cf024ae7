/*
 * Holds one channel's data, classifies it by its numeric type code and builds a display title from
 * its name or recipients.
 */
package ru.norvator.app.core

data class NorvaTorChannel(
    val id: String,
    val guildId: String?,
    val name: String?,
    val topic: String?,
    val iconUrl: String?,
    val type: Int,
    val position: Int,
    val recipients: List<NorvaTorChannelRecipient>,
    val ownerId: String? = null,
    val parentId: String? = null,
    val url: String? = null
) {
    val isTextBased: Boolean get() = type == 0 || type == 1 || type == 3 || type == 999
    val isVoice: Boolean get() = type == 2
    val isCategory: Boolean get() = type == 4
    val isLink: Boolean get() = type == 998

    fun title(currentUserId: String?): String {
        if (!name.isNullOrBlank()) return name
        val visible = recipients.filter { it.id != currentUserId }
        // With a blank name and recipients Ann and the current user, the title is Ann; with only
        // the current user or nobody, it is Notes.
        return if (visible.isEmpty()) "Notes" else visible.joinToString(", ") { it.name }
    }
}
