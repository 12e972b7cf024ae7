/*
 * Builds a NorvaTorGuildMember from a member JSON object whose user object is parsed by parseUser.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchGuildMembersMapper(
  private val bootstrap: NorvaTorBootstrap,
) : (JSONObject) -> NorvaTorGuildMember {
  override fun invoke(it: JSONObject): NorvaTorGuildMember {
    val user = parseUser(it.getJSONObject("user"), bootstrap)
    // A blank, missing or literal "null" nick becomes null; a missing "user" makes getJSONObject
    // throw.
    return NorvaTorGuildMember(user, it.optString("nick").takeIf(String::isNotBlank)?.takeUnless { item -> item == "null" })
  }
}
