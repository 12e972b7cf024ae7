/*
 * Records this release's version code as dismissed through NorvaTorWhatsNew, then clears the
 * shared release state to null.
 */
package ru.norvator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class WhatsNewDismissAction(
    private val context: Context,
    private val release: NorvaTorReleaseNotes,
    private val whatsNewRelease: MutableState<NorvaTorReleaseNotes?>,
) : () -> Unit {
    override fun invoke() {
        NorvaTorWhatsNew.dismiss(context, release.versionCode)
        whatsNewRelease.value = null
    }
}
