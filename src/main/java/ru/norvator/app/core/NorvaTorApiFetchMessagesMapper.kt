/*
 * Maps one message JSON object to a NorvaTorMessage through parseMessage, passing the stored
 * bootstrap and current user id.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchMessagesMapper(
  private val bootstrap: NorvaTorBootstrap,
  private val currentUserId: String,
) : (JSONObject) -> NorvaTorMessage {
  override fun invoke(it: JSONObject): NorvaTorMessage {
    return parseMessage(it, bootstrap, currentUserId)
  }
}
