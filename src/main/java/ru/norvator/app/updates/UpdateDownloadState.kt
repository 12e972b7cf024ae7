/*
 * Holds an update download's phase, version name, optional progress and message.
 */
package ru.norvator.app.updates

data class UpdateDownloadState(
    val phase: String = "idle",
    val versionName: String = "",
    val progress: Int? = null,
    val message: String? = null,
)
