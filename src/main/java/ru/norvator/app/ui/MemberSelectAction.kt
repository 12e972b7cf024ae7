/*
 * Binds one guild member to a callback, so that invoking it passes that member's user id to
 * onMember.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuildMember

private class MemberSelectAction(
    private val onMember: (String) -> Unit,
    private val member: NorvaTorGuildMember
) : () -> Unit {
    override fun invoke() {
        onMember(member.user.id)
    }
}
