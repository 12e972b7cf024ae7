/*
 * Holds one guild sticker's metadata and its image URL.
 */
package ru.norvator.app.core

data class NorvaTorGuildSticker(
    val id: String,
    val guildId: String,
    val name: String,
    val description: String,
    val tags: List<String>,
    val formatType: Int,
    val url: String,
    val shareUrl: String? = null,
    val tenorId: String? = null,
    val width: Int? = null,
    val height: Int? = null
) {
    /**
     * formatType 4 counts as animated.
     */
    val animated: Boolean get() = formatType == 4
    /**
     * A non-blank share URL marks it external.
     */
    val isExternal: Boolean get() = !shareUrl.isNullOrBlank()
}
