/*
 * Maps one guild JSON object to a NorvaTorGuild through parseGuild with the stored bootstrap.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchGuildsMapper(
  private val bootstrap: NorvaTorBootstrap,
) : (JSONObject) -> NorvaTorGuild {
  override fun invoke(it: JSONObject): NorvaTorGuild {
    return parseGuild(it, bootstrap)
  }
}
