package ru.norvator.app.ui

internal data class NorvaTorFriendActivity(
    val name: String,
    val detail: String,
    val type: Int,
)
