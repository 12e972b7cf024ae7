/*
 * Describes an available update: version, APK URL, notes, optional SHA-256 and mandatory flag.
 */
package ru.norvator.app.updates

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: List<String>,
    val sha256: String?,
    val mandatory: Boolean,
)
