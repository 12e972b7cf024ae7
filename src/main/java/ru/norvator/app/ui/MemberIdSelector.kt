/*
 * Maps each guild member to its user id, returned as Any, for use as a per-item key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuildMember

private object MemberIdSelector : (NorvaTorGuildMember) -> Any {
    override fun invoke(member: NorvaTorGuildMember): Any = member.user.id
}
