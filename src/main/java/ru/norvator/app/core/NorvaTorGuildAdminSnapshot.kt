/*
 * Wraps a guild's raw JSON, roles, members and channels together with the current user's id, and
 * recomputes that user's role ids and permission bits on every property read. can() checks one
 * permission bit, with the owner and bit 3 overriding it. canEditRole and canModerate add a
 * hierarchy check that compares highest roles by position, then by id.
 */
package ru.norvator.app.core

import java.math.BigInteger
import org.json.JSONObject

data class NorvaTorGuildAdminSnapshot(
    val guild: JSONObject,
    val roles: List<JSONObject>,
    val members: List<JSONObject>,
    val channels: List<JSONObject>,
    val currentUserId: String,
) {
    val id get() = guild.getString("id")
    val ownerId get() = guild.getString("owner_id")
    val owner get() = currentUserId == ownerId
    /**
     * Always includes the guild id itself, so a role with that id always counts; a user missing
     * from members gets only that id.
     */
    val ownRoleIds: Set<String> get() = members.firstOrNull { it.getJSONObject("user").getString("id") == currentUserId }?.optJSONArray("roles")?.adminIds().orEmpty() + id
    // Guild-level permissions when present and non-negative, otherwise the union of the current user's role permissions
    val permissions: BigInteger get() = guild.optString("permissions").toBigIntegerOrNull()?.takeIf { it.signum() >= 0 }
        ?: roles.filter { it.getString("id") in ownRoleIds }.fold(BigInteger.ZERO) { total, role -> total.or(permissionBits(role.optString("permissions"))) }
    /**
     * The owner, or anyone holding bit 3, passes every check.
     */
    fun can(bit: Int) = owner || permissions.testBit(3) || permissions.testBit(bit)
    private fun highestRole(roleIds: Set<String>) = roles.filter { it.getString("id") in roleIds + id }.maxWithOrNull(compareBy<JSONObject> { it.optInt("position") }.thenByDescending { it.getString("id") })
    // Higher position wins; on equal positions the smaller id ranks higher
    private fun higher(a: JSONObject?, b: JSONObject?) = a != null && b != null && (a.optInt("position") > b.optInt("position") || (a.optInt("position") == b.optInt("position") && a.getString("id") < b.getString("id")))
    fun canEditRole(role: JSONObject) = can(28) && (owner || higher(highestRole(ownRoleIds), role))
    fun canModerate(member: JSONObject, permission: Int): Boolean {
        val target = member.getJSONObject("user").getString("id")
        if (target == currentUserId || target == ownerId || !can(permission)) return false
        if (owner) return true
        // The owner skips the hierarchy check. Anyone else needs a top role strictly above the
        // target's, and a missing top role on either side gives false.
        return higher(highestRole(ownRoleIds), highestRole(member.optJSONArray("roles")?.adminIds().orEmpty()))
    }
}
