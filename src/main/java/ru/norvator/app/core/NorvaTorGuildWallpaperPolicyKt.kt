/*
 * Builds the media URL of a guild wallpaper. It returns null when the hash or guild ID is
 * malformed or the endpoint policy rejects the media base.
 */
package ru.norvator.app.core

fun guildWallpaperMediaUrl(
    origin: String,
    mediaBaseUrl: String,
    guildId: String,
    hash: String?,
): String? {
    // The hash is an optional "a_" prefix and eight lowercase hex digits; the guild ID is decimal,
    // has no leading zero and is up to 20 digits.
    if (hash == null || !hash.matches(Regex("^(a_)?[a-f0-9]{8}$")) || !guildId.matches(Regex("^[1-9][0-9]{0,19}$"))) return null
    val media = runCatching { NorvaTorEndpointPolicy(origin).requireAllowed(mediaBaseUrl, NorvaTorEndpointPolicy.Purpose.Media) }.getOrNull() ?: return null
    // An "a_" prefix marks an animated wallpaper
    val animated = hash.startsWith("a_")
    val raw = hash.removePrefix("a_")
    // Hash "a_0123abcd" for guild 42 yields ".../wallpapers/42/0123abcd.gif?size=2048".
    return "${media.trimEnd('/')}/wallpapers/$guildId/$raw.${if (animated) "gif" else "webp"}?size=2048"
}
