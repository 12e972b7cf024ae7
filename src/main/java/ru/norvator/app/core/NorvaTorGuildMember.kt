package ru.norvator.app.core

/**
 * Nickname may be null; a user is always required.
 */
data class NorvaTorGuildMember(val user: NorvaTorUser, val nickname: String?) {
    /** The name the member goes by in the guild: the nickname, else the display name. */
    val shownName: String get() = nickname ?: user.displayName
}
