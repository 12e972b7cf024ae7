/*
 * Wraps one relationship record whose integer type marks it as a friend, a block, or an incoming
 * or outgoing request, and gives fallbacks for when the nested user is missing.
 */
package ru.norvator.app.core

data class NorvaTorRelationship(
    val id: String,
    val type: Int,
    val user: NorvaTorUser?,
    val since: String,
    val nickname: String?
) {
    val userId: String get() = user?.id ?: id
    /**
     * Blank nicknames are skipped, so the name falls to the user's display name, then the handle,
     * then userId.
     */
    val displayName: String get() = nickname?.takeIf(String::isNotBlank) ?: user?.displayName ?: user?.handle ?: userId
    val isFriend: Boolean get() = type == 1
    val isBlocked: Boolean get() = type == 2
    val isIncomingRequest: Boolean get() = type == 3
    val isOutgoingRequest: Boolean get() = type == 4
}
