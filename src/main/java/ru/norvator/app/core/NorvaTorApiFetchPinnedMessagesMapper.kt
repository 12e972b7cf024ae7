/*
 * Maps one pinned entry to a NorvaTorMessage by parsing its nested "message" object with
 * parseMessage.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchPinnedMessagesMapper(
  private val bootstrap: NorvaTorBootstrap,
  private val currentUserId: String,
) : (JSONObject) -> NorvaTorMessage {
  override fun invoke(it: JSONObject): NorvaTorMessage {
    // getJSONObject throws if the entry has no "message" object.
    return parseMessage(it.getJSONObject("message"), bootstrap, currentUserId)
  }
}
