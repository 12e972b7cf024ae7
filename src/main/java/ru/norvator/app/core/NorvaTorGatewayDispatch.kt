/*
 * Holds one dispatch's type and JSON payload, tagged with its socket generation.
 */
package ru.norvator.app.core

import org.json.JSONObject

data class NorvaTorGatewayDispatch(
    val type: String,
    val payload: JSONObject,
    val socketGeneration: Long,
)
