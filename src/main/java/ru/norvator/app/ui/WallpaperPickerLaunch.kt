/*
 * Stores target in pickerTarget before launching an image picker for any image type, so the target
 * is already set when a result returns.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class WallpaperPickerLaunch(
    private val target: Long,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val pickerTarget: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        pickerTarget.value = target
        picker.launch("image/*")
    }
}
