/*
 * Drives the profile editor. Opening seeds a draft from currentUser; edits change only the draft
 * and the pending avatar and banner changes held in UI state; saveProfile sends all of them in one
 * updateMe call. profileEditGeneration goes up on each open and each dismiss, and an image pick
 * carries the generation it started under. That lets a pick, or its asynchronous preparation, that
 * outlives its editor session be discarded. The presence editor and the invite dialog only switch
 * their own fields.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorProfileImageChange
import ru.norvator.app.core.NorvaTorProfileImages

/** Opens the profile editor with the signed-in user's name and bio as the draft. */
fun NorvaTorViewModel.openProfileEditor() {
    // Without a signed-in user the editor does not open.
    val user = _uiState.value.currentUser ?: return
    _uiState.update {
        // Raising the generation marks picks begun in an earlier session as stale, and the draft
        // and image changes start fresh from the current user.
        it.copy(
            profileEditorVisible = true,
            profileDraftDisplayName = user.globalName.orEmpty(),
            profileDraftBio = user.bio.orEmpty(),
            profileAvatarChange = null,
            profileBannerChange = null,
            profileImageLoading = false,
            profileError = null,
            profileEditGeneration = it.profileEditGeneration + 1,
        )
    }
}

fun NorvaTorViewModel.updateProfileDraftDisplayName(name: String) {
    _uiState.update { it.copy(profileDraftDisplayName = name) }
}

fun NorvaTorViewModel.updateProfileDraftBio(bio: String) {
    _uiState.update { it.copy(profileDraftBio = bio) }
}

/** Marks the avatar (true) or the banner (false) for removal on save. */
fun NorvaTorViewModel.removeProfileImage(avatar: Boolean) {
    // A change with no data expresses removal; saveProfile passes it to updateMe as it is.
    val removal = NorvaTorProfileImageChange(dataUri = null)
    _uiState.update { if (avatar) it.copy(profileAvatarChange = removal) else it.copy(profileBannerChange = removal) }
}

/**
 * The picked image (avatar, or banner with banner = true), prepared for upload. A pick that
 * belongs to an editor session already closed (generation) is dropped.
 */
fun NorvaTorViewModel.onProfileImagePicked(uri: Uri?, banner: Boolean, generation: Long) {
    // The generation is checked here and again when preparation ends, since the editor can close
    // or reopen meanwhile. Example: a pick under generation 3, then a dismiss raises it to 4, and
    // the prepared image is discarded.
    if (uri == null || generation != _uiState.value.profileEditGeneration) return
    // While profileImageLoading is set, saveProfile refuses to run, so a save cannot miss an image
    // still being prepared.
    _uiState.update { it.copy(profileImageLoading = true, profileError = null) }
    viewModelScope.launch {
        // Preparation uses the application context; anything it throws, apart from cancellation,
        // becomes profileError.
        runCatching { NorvaTorProfileImages.prepare(getApplication(), uri, banner) }
            .onSuccess { change ->
                _uiState.update {
                    when {
                        // A stale result leaves the state untouched, including the loading flag of
                        // the newer session.
                        it.profileEditGeneration != generation -> it
                        banner -> it.copy(profileBannerChange = change, profileImageLoading = false)
                        else -> it.copy(profileAvatarChange = change, profileImageLoading = false)
                    }
                }
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.update {
                    // A stale failure is ignored too, so it neither shows an error nor ends a
                    // newer session's loading.
                    if (it.profileEditGeneration != generation) it
                    else it.copy(profileImageLoading = false, profileError = error.userFacingMessage())
                }
            }
    }
}

/** Sends the draft and the image changes; the editor closes with the saved user. */
fun NorvaTorViewModel.saveProfile() {
    val token = sessionStore.readToken() ?: return
    // The state is captured before the launch, so the request sends the draft as it was at the
    // tap; edits made during the save are not sent.
    val state = _uiState.value
    // Stops a second submit while one is in flight and a save while an image is still being
    // prepared.
    if (state.profileSaving || state.profileImageLoading) return
    _uiState.update { it.copy(profileSaving = true, profileError = null) }
    viewModelScope.launch {
        runCatching {
            // On success the editor closes with the returned user as currentUser and the pending
            // image changes cleared.
            api.updateMe(token, state.profileDraftDisplayName, state.profileDraftBio, state.profileAvatarChange, state.profileBannerChange)
        }.onSuccess { user ->
            _uiState.update { it.copy(currentUser = user, profileSaving = false, profileEditorVisible = false, profileAvatarChange = null, profileBannerChange = null) }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // On failure the editor stays open with the draft and image changes kept, so the user
            // can retry.
            _uiState.update { it.copy(profileSaving = false, profileError = error.userFacingMessage()) }
        }
    }
}

fun NorvaTorViewModel.dismissProfileEditor() {
    // The draft text is left as it is; the next openProfileEditor overwrites it from the current
    // user anyway.
    _uiState.update {
        it.copy(
            profileEditorVisible = false,
            profileAvatarChange = null,
            profileBannerChange = null,
            profileError = null,
            profileEditGeneration = it.profileEditGeneration + 1,
        )
    }
}

fun NorvaTorViewModel.openPresenceEditor() {
    // Opening and closing both clear presenceError, so an old error never shows in a fresh editor.
    _uiState.update { it.copy(presenceEditorVisible = true, presenceError = null) }
}

fun NorvaTorViewModel.dismissPresenceEditor() {
    _uiState.update { it.copy(presenceEditorVisible = false, presenceError = null) }
}

fun NorvaTorViewModel.showInviteFriendDialog(userId: String) {
    // The dialog is shown exactly while inviteFriendUserId is not null.
    _uiState.update { it.copy(inviteFriendUserId = userId) }
}

fun NorvaTorViewModel.dismissInviteFriendDialog() {
    _uiState.update { it.copy(inviteFriendUserId = null) }
}
