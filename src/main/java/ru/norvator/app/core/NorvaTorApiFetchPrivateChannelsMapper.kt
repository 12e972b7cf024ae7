/*
 * Maps one private channel JSON object to a NorvaTorChannel through parseChannel with the stored
 * bootstrap.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchPrivateChannelsMapper(
  private val bootstrap: NorvaTorBootstrap,
) : (JSONObject) -> NorvaTorChannel {
  override fun invoke(it: JSONObject): NorvaTorChannel {
    return parseChannel(it, bootstrap)
  }
}
