/*
 * Holds two dialogs: the profile editor and the confirmation before inviting a friend to the open
 * server. The editor reads its drafts and any pending image changes from NorvaTorUiState and
 * writes back only through action objects remembered per view model or launcher. Picking an image
 * goes through a GetContent launcher, whose result reaches viewModel.onProfileImagePicked together
 * with the current value of a generation holder. The same holder is also given to the launch
 * action. While a save or an image preparation runs, every control except cancel is disabled.
 */
package ru.norvator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.mobileMuted
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * The profile editor: display name, bio, avatar and banner (pick or remove), save and cancel.
 * A picked image is prepared by the view model before it can be saved.
 */
@Composable
internal fun NorvaTorProfileEditorDialog(viewModel: NorvaTorViewModel, state: NorvaTorUiState) {
    // rememberUpdatedState lets the launch actions, which are created only once per launcher, read
    // the newest state rather than the state of the first composition.
    val current = rememberUpdatedState(state)
    // The holders survive recomposition. The launch action and the result callback share one
    // holder, so both see the same generation value.
    val avatarPickerGeneration = remember { AvatarPickerGenerationInitializer() }
    val bannerPickerGeneration = remember { BannerPickerGenerationInitializer() }
    // GetContent hands back a null Uri when the user backs out, and that null is passed on
    // unchanged with banner = false.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        viewModel.onProfileImagePicked(it, banner = false, generation = avatarPickerGeneration.value)
    }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        viewModel.onProfileImagePicked(it, banner = true, generation = bannerPickerGeneration.value)
    }
    val user = state.currentUser
    // The view model sets these two flags. Either one disables picking, removing and saving, but
    // "Отмена" stays enabled.
    val busy = state.profileSaving || state.profileImageLoading
    AlertDialog(
        onDismissRequest = remember(viewModel) { DismissProfileEditorAction(viewModel) },
        modifier = Modifier.testTag("profile-editor"),
        title = { Text(tr("Профиль")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                OutlinedTextField(
                    value = state.profileDraftDisplayName,
                    onValueChange = remember(viewModel) { UpdateProfileDraftDisplayNameAction(viewModel) },
                    label = { Text(tr("Отображаемое имя")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("profile-name"),
                )
                OutlinedTextField(
                    value = state.profileDraftBio,
                    onValueChange = remember(viewModel) { UpdateProfileDraftBioAction(viewModel) },
                    label = { Text(tr("О себе")) },
                    modifier = Modifier.fillMaxWidth().testTag("profile-bio"),
                )
                // With a pending avatar change, its dataUri is previewed even when it is null, so
                // a removed avatar shows as empty before saving. The saved avatarUrl shows only
                // when no change is pending.
                val avatar = state.profileAvatarChange
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MobileAvatar(
                        if (avatar != null) avatar.dataUri else user?.avatarUrl,
                        user?.displayName.orEmpty(),
                        Modifier.size(48.dp),
                        norvaTorControlShape(24.dp),
                    )
                    // The action is remembered on the launcher, and it gets the updated state and
                    // the shared generation holder.
                    TextButton(onClick = remember(avatarPicker) { AvatarPickerLaunchAction(avatarPicker, current, avatarPickerGeneration) }, enabled = !busy) {
                        Text(tr("Аватар"))
                    }
                    TextButton(onClick = remember(viewModel) { RemoveProfileImageAction(viewModel, avatar = true) }, enabled = !busy) {
                        Text(tr("Удалить"))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = remember(bannerPicker) { BannerPickerLaunchAction(bannerPicker, current, bannerPickerGeneration) }, enabled = !busy) {
                        Text(tr("Баннер"))
                    }
                    TextButton(onClick = remember(viewModel) { RemoveProfileImageAction(viewModel, avatar = false) }, enabled = !busy) {
                        Text(tr("Удалить баннер"))
                    }
                }
                // The banner has no preview. A pending change with a null dataUri means removal,
                // and any other pending change means a new banner was picked.
                state.profileBannerChange?.let { Text(if (it.dataUri == null) tr("Баннер будет удалён") else tr("Новый баннер выбран"), color = mobileMuted) }
                state.profileError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = remember(viewModel) { SaveProfileAction(viewModel) }, enabled = !busy, modifier = Modifier.testTag("profile-save")) {
                Text(tr("Сохранить"))
            }
        },
        dismissButton = { TextButton(onClick = remember(viewModel) { DismissProfileEditorAction(viewModel) }) { Text(tr("Отмена")) } },
    )
}

/** Asks before a friend gets an invite link to the open server in a direct message. */
@Composable
internal fun NorvaTorInviteFriendDialog(state: NorvaTorUiState, onInvite: (String) -> Unit, onDismiss: () -> Unit) {
    // The dialog shows only while a target user is set.
    val userId = state.inviteFriendUserId ?: return
    // guild is null when no server is open or the selected id matches no known guild, and then the
    // text asks the user to open a server first.
    val guild = state.guilds.firstOrNull { it.id == state.selectedGuildId }
    // The friend's display name is used, or the raw user id when they are not in the relationship
    // list.
    val friend = state.relationships.firstOrNull { it.userId == userId }?.displayName ?: userId
    // "Пригласить" is disabled without a guild. A tap calls onInvite and then onDismiss, so the
    // dialog closes right after the invite is requested.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("invite-friend"),
        title = { Text(tr("Пригласить на сервер")) },
        text = {
            Text(if (guild == null) tr("Сначала откройте сервер.") else trf("%1\$s получит приглашение на сервер «%2\$s».", friend, guild.name))
        },
        confirmButton = {
            TextButton(
                onClick = { onInvite(userId); onDismiss() },
                enabled = guild != null,
                modifier = Modifier.testTag("invite-friend-send"),
            ) { Text(tr("Пригласить")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}
