package ru.norvator.app.ui

import android.Manifest
import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.update

/**
 * What a voice action needs: the microphone (and Bluetooth routing from API 31), plus the camera
 * for video; the camera toggle needs the camera only.
 */
internal fun voicePermissions(action: PendingVoicePermissionAction): List<String> = buildList {
    if (action != PendingVoicePermissionAction.ToggleVoiceCamera) add(Manifest.permission.RECORD_AUDIO)
    if (
        action == PendingVoicePermissionAction.CurrentDmVideoCall ||
        action == PendingVoicePermissionAction.FriendVideoCall ||
        action == PendingVoicePermissionAction.ToggleVoiceCamera
    ) {
        add(Manifest.permission.CAMERA)
    }
    if (Build.VERSION.SDK_INT >= 31 && action != PendingVoicePermissionAction.ToggleVoiceCamera) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
    }
}

internal fun runVoiceAction(viewModel: NorvaTorViewModel, action: PendingVoicePermissionAction, userId: String?) {
    // An earlier refusal's message goes once the permissions are held.
    viewModel._uiState.update { it.copy(updateFeedbackMessage = null) }
    when (action) {
        PendingVoicePermissionAction.JoinVoice -> viewModel.joinSelectedVoiceChannel()
        PendingVoicePermissionAction.AnswerIncomingCall -> viewModel.uiState.value.incomingCallChannelId?.let(viewModel::answerIncomingCall)
        PendingVoicePermissionAction.JoinVoiceAndFocusStream -> viewModel.joinSelectedVoiceChannelAndFocusStream()
        PendingVoicePermissionAction.CurrentDmAudioCall -> viewModel.startCurrentDmAudioCall()
        PendingVoicePermissionAction.CurrentDmVideoCall -> viewModel.startCurrentDmVideoCall()
        PendingVoicePermissionAction.FriendAudioCall -> userId?.let(viewModel::startFriendAudioCall)
        PendingVoicePermissionAction.FriendVideoCall -> userId?.let(viewModel::startFriendVideoCall)
        PendingVoicePermissionAction.ToggleVoiceCamera -> viewModel.toggleVoiceCamera()
    }
}

/**
 * The dispatcher JoinVoiceAction, ToggleVoiceCameraAction, RequestCurrentDmAudioCall and the others
 * call: runs the action at once when its permissions are held, else asks for the missing ones and
 * runs it on consent. Refusing the microphone (the camera, for the camera toggle), or a request the
 * system cancels (its result comes back empty), leaves the call as it was and shows why. Friend
 * calls go through StartFriendAudio/VideoCallOnPermission, which
 * keep the friend's id with the pending action.
 */
internal class VoicePermissionDispatcher(
    private val request: (PendingVoicePermissionAction) -> Unit,
    val startFriendAudioCall: (String) -> Unit,
    val startFriendVideoCall: (String) -> Unit,
) : (PendingVoicePermissionAction) -> Unit {
    override fun invoke(action: PendingVoicePermissionAction) = request(action)
}

@Composable
internal fun rememberVoicePermissionAction(viewModel: NorvaTorViewModel): VoicePermissionDispatcher {
    val context = LocalContext.current
    val pendingAction = remember { mutableStateOf<PendingVoicePermissionAction?>(null) }
    val pendingUserId = remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val action = pendingAction.value ?: return@rememberLauncherForActivityResult
        val userId = pendingUserId.value
        pendingAction.value = null
        pendingUserId.value = null
        val required = if (action == PendingVoicePermissionAction.ToggleVoiceCamera) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        if (granted[required] != true) {
            viewModel.reportPushActionError(
                when (action) {
                    PendingVoicePermissionAction.ToggleVoiceCamera -> l10n("Разрешите камеру, чтобы включить видео.")
                    PendingVoicePermissionAction.AnswerIncomingCall -> l10n("Разрешите микрофон, чтобы ответить на звонок.")
                    PendingVoicePermissionAction.JoinVoice, PendingVoicePermissionAction.JoinVoiceAndFocusStream -> l10n("Разрешите микрофон, чтобы войти в голосовой канал.")
                    else -> l10n("Разрешите микрофон, чтобы позвонить.")
                },
            )
            return@rememberLauncherForActivityResult
        }
        runVoiceAction(viewModel, action, userId)
    }
    return remember(viewModel, launcher) {
        VoicePermissionDispatcher(
            request = { action ->
                val missing = voicePermissions(action).filter { ContextCompat.checkSelfPermission(context, it) != 0 }
                if (missing.isEmpty()) {
                    runVoiceAction(viewModel, action, null)
                } else {
                    pendingAction.value = action
                    launcher.launch(missing.toTypedArray())
                }
            },
            startFriendAudioCall = StartFriendAudioCallOnPermission(viewModel, launcher, context, pendingAction, pendingUserId),
            startFriendVideoCall = StartFriendVideoCallOnPermission(viewModel, launcher, context, pendingAction, pendingUserId),
        )
    }
}

/**
 * Each raise of screenCaptureRequestToken (after the warning and the countdown) opens the system's
 * screen-capture prompt; its consent reaches voiceManager.startScreenShare.
 */
@Composable
internal fun NorvaTorScreenCaptureLauncher(viewModel: NorvaTorViewModel, requestToken: Int) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) viewModel.startScreenShare(data)
    }
    LaunchedEffect(requestToken) {
        if (requestToken == 0) return@LaunchedEffect
        val projection = context.getSystemService(MediaProjectionManager::class.java) ?: return@LaunchedEffect
        launcher.launch(projection.createScreenCaptureIntent())
    }
}
