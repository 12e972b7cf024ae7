package ru.norvator.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class BannerPickerLaunchAction(
    private val bannerPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val state: State<NorvaTorUiState>,
    private val bannerPickerGeneration: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // This is set before launch so the value is already in place when the picker's result
        // returns.
        bannerPickerGeneration.value = state.value.profileEditGeneration
        bannerPicker.launch("image/*")
    }
}
