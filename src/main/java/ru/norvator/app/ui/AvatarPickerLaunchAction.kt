package ru.norvator.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class AvatarPickerLaunchAction(
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val state: State<NorvaTorUiState>,
    private val avatarPickerGeneration: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // This is set before launch so the value is already in place when the picker's result
        // returns.
        avatarPickerGeneration.value = state.value.profileEditGeneration
        avatarPicker.launch("image/*")
    }
}
