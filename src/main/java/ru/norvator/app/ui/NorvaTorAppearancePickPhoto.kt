/*
 * Starts the registered picker with four image MIME types, and the launcher's own callback
 * receives the resulting nullable Uri.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class NorvaTorAppearancePickPhoto(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        picker.launch(
            arrayOf(
                "image/png",
                "image/jpeg",
                "image/webp",
                "image/gif",
            ),
        )
    }
}
