/*
 * Maps one sticker JSON object to a NorvaTorGuildSticker through parseGuildSticker, tagging it
 * with the guild id given at construction.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchGuildStickersMapper(
  private val bootstrap: NorvaTorBootstrap,
  private val guildId: String,
) : (JSONObject) -> NorvaTorGuildSticker {
  override fun invoke(sticker: JSONObject): NorvaTorGuildSticker {
    return parseGuildSticker(sticker, bootstrap, guildId)
  }
}
