/*
 * Holds a playable URI or an error text; both null means still resolving.
 */
package ru.norvator.app.ui

import android.net.Uri

data class NorvaTorPlayableMedia(
    val uri: Uri? = null,
    val error: String? = null,
)
