/*
 * Pairs a raw profile object with a theme, a revision number and a profile-present flag.
 */
package ru.norvator.app.core

import org.json.JSONObject

data class NorvaTorCloudAppearance(
    val profile: JSONObject,
    val theme: String,
    val revision: Long,
    val hasProfile: Boolean
)
