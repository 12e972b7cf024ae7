/*
 * Value holder for an activity entry with a name, a detail string and an integer type code.
 */
package ru.norvator.app.ui

data class NorvaTorFriendActivity(
    val name: String,
    val detail: String,
    val type: Int,
)
