/*
 * Immutable record of a notification's id, title, body and action string.
 */
package ru.norvator.app.data

data class AppNotification(
    val id: String,
    val title: String,
    val body: String,
    val action: String,
)
