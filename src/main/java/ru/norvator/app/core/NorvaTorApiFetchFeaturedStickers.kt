/*
 * Converts one sticker JSON object into a NorvaTorGuildSticker by delegating to the api's
 * parseTenorSticker.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class NorvaTorApiFetchFeaturedStickers(
  private val api: NorvaTorApi,
) : (JSONObject) -> NorvaTorGuildSticker {
  override fun invoke(json: JSONObject): NorvaTorGuildSticker = api.parseTenorSticker(json)
}
