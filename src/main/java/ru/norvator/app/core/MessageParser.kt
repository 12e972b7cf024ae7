/*
 * Turns message parsing into a function object that uses the same bootstrap data and current user
 * id on every call.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class MessageParser(
  private val bootstrap: NorvaTorBootstrap,
  private val currentUserId: String?,
) : (JSONObject) -> NorvaTorMessage {
  override fun invoke(json: JSONObject): NorvaTorMessage =
    parseMessage(json, bootstrap, currentUserId)
}
