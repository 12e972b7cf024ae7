package ru.norvator.app.core

/**
 * Nickname may be null; a user is always required.
 */
data class NorvaTorGuildMember(val user: NorvaTorUser, val nickname: String?)
