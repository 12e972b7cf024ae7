/*
 * Function object that passes sticker JSON to the parser of the API instance it was built with.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class TenorStickerParser(private val api: NorvaTorApi) : (JSONObject) -> NorvaTorGuildSticker {
  override fun invoke(json: JSONObject): NorvaTorGuildSticker = api.parseTenorSticker(json)
}
