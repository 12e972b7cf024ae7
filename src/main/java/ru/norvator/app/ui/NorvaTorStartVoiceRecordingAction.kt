/*
 * Gates voice recording on the RECORD_AUDIO runtime permission, which is checked on every invoke
 * rather than cached, so a permission revoked later is noticed.
 */
package ru.norvator.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Lambda

/**
 * The arity 0 passed to Lambda matches the no-argument function type that this class implements.
 */
internal class NorvaTorStartVoiceRecordingAction(
    private val context: Context,
    private val viewModel: NorvaTorViewModel,
    private val recordingPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    // Starts recording right away if the microphone permission is granted, otherwise asks for it.
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            viewModel.startVoiceRecording()
        } else {
            // Only requests the permission; no recording starts in this branch.
            recordingPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
