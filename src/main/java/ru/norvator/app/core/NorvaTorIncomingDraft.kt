/*
 * Describes a draft by id with text, pending attachments, a loading flag and optional error.
 */
package ru.norvator.app.core

data class NorvaTorIncomingDraft(
    val id: String,
    val text: String = "",
    val files: List<NorvaTorPendingAttachment> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
