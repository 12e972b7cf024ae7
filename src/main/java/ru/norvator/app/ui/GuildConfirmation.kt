/*
 * Bundles a dialog's title, explanation, leave flag and a suspend action taking a string.
 */
package ru.norvator.app.ui

internal data class GuildConfirmation(
    val title: String,
    val explanation: String,
    val leave: Boolean = false,
    val action: suspend (String) -> Unit,
)
