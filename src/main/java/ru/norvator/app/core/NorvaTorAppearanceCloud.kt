/*
 * Converts local appearance preferences to and from a compact cloud profile stored under
 * "appearance" in the user settings, with the theme kept in a separate "theme" field.
 * appearanceChangedFields produces the dirty set of locally edited fields. cloudAppearanceToLocal
 * applies a fetched profile while keeping those dirty fields. mergeAppearanceEdits writes only the
 * dirty fields into a copy of the cloud profile, and the result goes to patchCloudAppearance. Both
 * directions share one layout: colors and font under c/preset/tone, wallpaper values under w as
 * integer percentages, and default values stored by leaving the key out.
 */
package ru.norvator.app.core

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Builds the dirty set for the merge functions: a field is added when its before and after values
 * differ. Floats are compared exactly, so any slider movement counts.
 */
fun appearanceChangedFields(
    before: NorvaTorAppearancePreferences,
    after: NorvaTorAppearancePreferences,
): Set<NorvaTorCloudAppearanceField> = buildSet {
    fun compare(
        field: NorvaTorCloudAppearanceField,
        lhs: Any?,
        rhs: Any?,
    ) {
        if (lhs != rhs) add(field)
    }
    compare(NorvaTorCloudAppearanceField.Navigation, before.navigation, after.navigation)
    compare(NorvaTorCloudAppearanceField.Tone, before.tone, after.tone)
    compare(NorvaTorCloudAppearanceField.Material, before.material, after.material)
    compare(NorvaTorCloudAppearanceField.Accent, before.accentColor, after.accentColor)
    compare(NorvaTorCloudAppearanceField.Surface, before.surfaceColor, after.surfaceColor)
    compare(NorvaTorCloudAppearanceField.Name, before.nameColor, after.nameColor)
    compare(NorvaTorCloudAppearanceField.Font, before.font, after.font)
    // Only switches to or from a custom wallpaper are synced; example wallpapers stay local.
    if (before.wallpaper == NorvaTorWallpaper.Custom || after.wallpaper == NorvaTorWallpaper.Custom) {
        compare(NorvaTorCloudAppearanceField.WallpaperEnabled, before.wallpaper, after.wallpaper)
    }
    compare(NorvaTorCloudAppearanceField.WallpaperScope, before.wallpaperScope, after.wallpaperScope)
    if (before.wallpaperDim != after.wallpaperDim) add(NorvaTorCloudAppearanceField.WallpaperDim)
    if (before.wallpaperBlur != after.wallpaperBlur) add(NorvaTorCloudAppearanceField.WallpaperBlur)
    if (before.wallpaperScale != after.wallpaperScale) add(NorvaTorCloudAppearanceField.WallpaperScale)
    if (before.panelOpacity != after.panelOpacity) add(NorvaTorCloudAppearanceField.PanelOpacity)
}

/**
 * Accepts the nested profile only when it has "v" equal to 1; otherwise it starts from an empty
 * version-1 profile. An unknown theme such as "blue" becomes "system", and a negative revision
 * becomes 0. The last argument records whether any "appearance" object was present, even one that
 * was rejected.
 */
fun parseCloudAppearance(settings: JSONObject): NorvaTorCloudAppearance {
    val nested = settings.optJSONObject("appearance")
    val profile = if (nested?.optInt("v") == 1) {
        // Parsing the string yields a separate object, so later edits to the profile do not change
        // settings.
        JSONObject(nested.toString())
    } else {
        JSONObject().put("v", 1)
    }
    return NorvaTorCloudAppearance(
        profile,
        settings.optString("theme", "system")
            .takeIf { it in setOf("dark", "light", "coal", "system") }
            ?: "system",
        settings.optLong("appearance_revision", 0).coerceAtLeast(0),
        nested != null,
    )
}

/**
 * Reads the current settings for the token and parses the response the same way as after a patch.
 */
suspend fun NorvaTorApi.fetchCloudAppearance(token: String): NorvaTorCloudAppearance =
    parseCloudAppearance(requestObject("/users/@me/settings", method = "GET", token = token))

/**
 * At least one of profile or theme must be given. A profile must have "v" equal to 1 and encode to
 * at most 4096 UTF-8 bytes, or require throws before any request is sent. Only the non-null parts
 * go into the body.
 */
suspend fun NorvaTorApi.patchCloudAppearance(
    token: String,
    profile: JSONObject?,
    theme: String?,
): NorvaTorCloudAppearance {
    require(profile != null || theme != null)
    val encodedProfile = profile?.toString()?.toByteArray(Charsets.UTF_8)
    require(profile == null || (profile.optInt("v") == 1 && encodedProfile!!.size <= 4096))
    val body = JSONObject().apply {
        if (profile != null) put("appearance", profile)
        if (theme != null) put("theme", theme)
    }
    return parseCloudAppearance(requestObject("/users/@me/settings", method = "PATCH", token = token, body = body))
}

/**
 * Returns the child object, creating and attaching an empty one when it is missing, so chained
 * calls can build a nested path.
 */
private fun JSONObject.child(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }

/**
 * A null value deletes the key, which is how defaults are stored.
 */
private fun JSONObject.putOrRemove(key: String, value: Any?) {
    if (value == null) remove(key) else put(key, value)
}

/**
 * Removes the key only when it holds an object with no entries; other values are left alone.
 */
private fun JSONObject.trimEmptyChild(key: String) {
    val value = optJSONObject(key) ?: return
    if (value.length() == 0) remove(key)
}

/**
 * The preset comes from "p" and falls back to "classic" for a missing or unknown value; the merge
 * functions read it but never write it.
 */
private fun JSONObject.cloudPreset(): String =
    optString("p", "classic")
        .takeIf { it in setOf("classic", "ember", "copper", "grove", "nocturne", "retro98") }
        ?: "classic"

/**
 * Palettes are keyed by the resolved tone, so System follows the device: with systemDark false it
 * gives "light". Other tones use their own id.
 */
private fun cloudTone(
    tone: NorvaTorAppearanceTone,
    systemDark: Boolean,
): String = when (tone) {
    NorvaTorAppearanceTone.System -> if (systemDark) "dark" else "light"
    else -> tone.id
}

/**
 * "dark", "coal", null and any unrecognized theme all map to Dark.
 */
private fun nativeTone(theme: String?): NorvaTorAppearanceTone = when (theme) {
    "light" -> NorvaTorAppearanceTone.Light
    "system" -> NorvaTorAppearanceTone.System
    else -> NorvaTorAppearanceTone.Dark
}

/**
 * Several web font names collapse into Sans, so a cloud "verdana" comes back as "arial" after the
 * next upload of the font.
 */
private fun nativeFont(value: String?): NorvaTorAppearanceFont = when (value) {
    "system" -> NorvaTorAppearanceFont.System
    "arial", "segoe", "verdana", "trebuchet", "tahoma" -> NorvaTorAppearanceFont.Sans
    "georgia" -> NorvaTorAppearanceFont.Serif
    "mono" -> NorvaTorAppearanceFont.Monospace
    else -> NorvaTorAppearanceFont.Default
}

/**
 * Default maps to null, so its key is removed rather than written.
 */
private fun cloudFont(value: NorvaTorAppearanceFont): String? = when (value) {
    NorvaTorAppearanceFont.Default -> null
    NorvaTorAppearanceFont.System -> "system"
    NorvaTorAppearanceFont.Sans -> "arial"
    NorvaTorAppearanceFont.Serif -> "georgia"
    NorvaTorAppearanceFont.Monospace -> "mono"
}

/**
 * Applies the cloud value to every field, then restores each dirty field from current, then calls
 * normalized().
 */
fun cloudAppearanceToLocal(
    cloud: NorvaTorCloudAppearance,
    current: NorvaTorAppearancePreferences,
    dirty: Set<NorvaTorCloudAppearanceField>,
    hasCustomPicture: Boolean,
    systemDark: Boolean,
): NorvaTorAppearancePreferences {
    val profile = cloud.profile
    val wallpaper = profile.optJSONObject("w")
    // The tone is settled first because the palette lookup below depends on it.
    val tone = if (NorvaTorCloudAppearanceField.Tone in dirty) current.tone else nativeTone(cloud.theme)
    val palette = profile.optJSONObject("c")
        ?.optJSONObject(profile.cloudPreset())
        ?.optJSONObject(cloudTone(tone, systemDark))
    // Example wallpapers are never replaced from the cloud. Custom is chosen only if this device
    // has a picture and the cloud flag "e" is true; otherwise the result is None.
    val currentWallpaper = when {
        current.wallpaper.isExample -> current.wallpaper
        hasCustomPicture && wallpaper?.optBoolean("e", false) == true -> NorvaTorWallpaper.Custom
        else -> NorvaTorWallpaper.None
    }
    val merged = current.copy(
        navigation = NorvaTorNavigationLayout.fromId(profile.optString("l")),
        tone = tone,
        material = NorvaTorAppearanceMaterial.fromId(profile.optString("m")),
        wallpaper = currentWallpaper,
        wallpaperDim = ((wallpaper?.optDouble("d", 55.0) ?: 55.0) / 100.0).toFloat(),
        wallpaperBlur = (wallpaper?.optDouble("b", 0.0) ?: 0.0).toFloat(),
        accentColor = norvaTorNormalizeHex(palette?.optString("a")),
        surfaceColor = norvaTorNormalizeHex(palette?.optString("s")),
        nameColor = norvaTorNormalizeHex(palette?.optString("n")),
        font = nativeFont(palette?.optString("f")),
        wallpaperScope = NorvaTorWallpaperScope.fromId(wallpaper?.optString("s")),
        wallpaperScale = ((wallpaper?.optDouble("z", 100.0) ?: 100.0) / 100.0).toFloat(),
        panelOpacity = (1.0 - (wallpaper?.optDouble("o", 20.0) ?: 20.0) / 100.0).toFloat(),
    )
    // Dirty fields win over cloud values, so unsent local edits survive a fetch.
    return merged.copy(
        navigation = if (NorvaTorCloudAppearanceField.Navigation in dirty) current.navigation else merged.navigation,
        material = if (NorvaTorCloudAppearanceField.Material in dirty) current.material else merged.material,
        accentColor = if (NorvaTorCloudAppearanceField.Accent in dirty) current.accentColor else merged.accentColor,
        surfaceColor = if (NorvaTorCloudAppearanceField.Surface in dirty) current.surfaceColor else merged.surfaceColor,
        nameColor = if (NorvaTorCloudAppearanceField.Name in dirty) current.nameColor else merged.nameColor,
        font = if (NorvaTorCloudAppearanceField.Font in dirty) current.font else merged.font,
        wallpaper = if (NorvaTorCloudAppearanceField.WallpaperEnabled in dirty) current.wallpaper else merged.wallpaper,
        wallpaperScope = if (NorvaTorCloudAppearanceField.WallpaperScope in dirty) current.wallpaperScope else merged.wallpaperScope,
        wallpaperDim = if (NorvaTorCloudAppearanceField.WallpaperDim in dirty) current.wallpaperDim else merged.wallpaperDim,
        wallpaperBlur = if (NorvaTorCloudAppearanceField.WallpaperBlur in dirty) current.wallpaperBlur else merged.wallpaperBlur,
        wallpaperScale = if (NorvaTorCloudAppearanceField.WallpaperScale in dirty) current.wallpaperScale else merged.wallpaperScale,
        panelOpacity = if (NorvaTorCloudAppearanceField.PanelOpacity in dirty) current.panelOpacity else merged.panelOpacity,
    ).normalized()
}

/**
 * Returns the profile to upload and the theme, where the theme is null unless Tone is dirty.
 * Values equal to the defaults that cloudAppearanceToLocal assumes are removed. Throws if the
 * result exceeds 4096 bytes.
 */
fun mergeAppearanceEdits(
    cloud: NorvaTorCloudAppearance,
    local: NorvaTorAppearancePreferences,
    dirty: Set<NorvaTorCloudAppearanceField>,
    systemDark: Boolean,
): Pair<JSONObject, String?> {
    // Editing a copy leaves cloud.profile unchanged; "v" is forced to 1 so the patch precondition
    // holds.
    val profile = JSONObject(cloud.profile.toString()).apply { put("v", 1) }
    if (NorvaTorCloudAppearanceField.Navigation in dirty) {
        profile.putOrRemove("l", local.navigation.id.takeUnless { it == "current" })
    }
    if (NorvaTorCloudAppearanceField.Material in dirty) {
        profile.putOrRemove("m", local.material.id.takeUnless { it == "original" })
    }
    val paletteKeys = setOf(
        NorvaTorCloudAppearanceField.Accent,
        NorvaTorCloudAppearanceField.Surface,
        NorvaTorCloudAppearanceField.Name,
        NorvaTorCloudAppearanceField.Font,
    )
    // Edits go to the palette for the current preset and the resolved tone, so a System tone
    // writes into "dark" or "light". Colors are lowercased.
    if (dirty.any { it in paletteKeys }) {
        val preset = profile.cloudPreset()
        val tone = cloudTone(local.tone, systemDark)
        val palette = profile.child("c").child(preset).child(tone)
        if (NorvaTorCloudAppearanceField.Accent in dirty) {
            palette.putOrRemove("a", local.accentColor?.lowercase())
        }
        if (NorvaTorCloudAppearanceField.Surface in dirty) {
            palette.putOrRemove("s", local.surfaceColor?.lowercase())
        }
        if (NorvaTorCloudAppearanceField.Name in dirty) {
            palette.putOrRemove("n", local.nameColor?.lowercase())
        }
        if (NorvaTorCloudAppearanceField.Font in dirty) {
            palette.putOrRemove("f", cloudFont(local.font))
        }
        // Empty levels are trimmed from the innermost outward, so clearing the last color leaves
        // no empty tone, preset or "c" object behind.
        profile.child("c").child(preset).trimEmptyChild(tone)
        profile.child("c").trimEmptyChild(preset)
        profile.trimEmptyChild("c")
    }
    val wallpaperKeys = setOf(
        NorvaTorCloudAppearanceField.WallpaperEnabled,
        NorvaTorCloudAppearanceField.WallpaperScope,
        NorvaTorCloudAppearanceField.WallpaperDim,
        NorvaTorCloudAppearanceField.WallpaperBlur,
        NorvaTorCloudAppearanceField.WallpaperScale,
        NorvaTorCloudAppearanceField.PanelOpacity,
    )
    if (dirty.any { it in wallpaperKeys }) {
        val wallpaper = profile.child("w")
        if (NorvaTorCloudAppearanceField.WallpaperEnabled in dirty) {
            // "e" is either true or absent.
            wallpaper.putOrRemove("e", true.takeIf { local.wallpaper == NorvaTorWallpaper.Custom })
        }
        if (NorvaTorCloudAppearanceField.WallpaperScope in dirty) {
            wallpaper.putOrRemove("s", local.wallpaperScope.id.takeUnless { it == "chat" })
        }
        if (NorvaTorCloudAppearanceField.WallpaperDim in dirty) {
            // For example, 0.55 rounds to 55 and is removed, while 0.6 is stored as 60.
            val value = (local.wallpaperDim * 100).roundToInt()
            wallpaper.putOrRemove("d", value.takeUnless { it == 55 })
        }
        if (NorvaTorCloudAppearanceField.WallpaperBlur in dirty) {
            val value = local.wallpaperBlur.roundToInt()
            wallpaper.putOrRemove("b", value.takeUnless { it == 0 })
        }
        if (NorvaTorCloudAppearanceField.WallpaperScale in dirty) {
            val value = (local.wallpaperScale * 100).roundToInt()
            wallpaper.putOrRemove("z", value.takeUnless { it == 100 })
        }
        if (NorvaTorCloudAppearanceField.PanelOpacity in dirty) {
            // An opacity of 0.8 gives 20, the default, and is removed; 0.75 is stored as 25.
            val value = ((1f - local.panelOpacity) * 100).roundToInt()
            wallpaper.putOrRemove("o", value.takeUnless { it == 20 })
        }
        profile.trimEmptyChild("w")
    }
    // The theme is the raw tone id, which can be "system".
    val theme = local.tone.id.takeIf { NorvaTorCloudAppearanceField.Tone in dirty }
    // Checking the size here makes the function fail with the same limit patchCloudAppearance
    // enforces, before any request.
    val encodedSize = profile.toString().toByteArray(Charsets.UTF_8).size
    require(encodedSize <= 4096)
    return profile to theme
}
