package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class OpenFriendProfileAction(
    private val viewModel: NorvaTorViewModel,
    private val contactsVisible: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(userId: String) {
        // The contacts list closes first, then the profile for userId opens.
        contactsVisible.value = false
        viewModel.openFriendProfile(userId)
    }
}
