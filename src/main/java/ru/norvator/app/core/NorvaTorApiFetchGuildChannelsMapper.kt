/*
 * Maps one channel JSON object to a NorvaTorChannel through parseChannel with the bootstrap given
 * at construction.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchGuildChannelsMapper(
  private val bootstrap: NorvaTorBootstrap,
) : (JSONObject) -> NorvaTorChannel {
  override fun invoke(it: JSONObject): NorvaTorChannel {
    return parseChannel(it, bootstrap)
  }
}
