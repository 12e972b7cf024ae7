/*
 * Hosts the Compose UI around a view model shared through the application, and routes each intent
 * to push-call handling, share receipt, deep links or an update prompt. handleIntent runs from
 * both onCreate and onNewIntent, and strips the fields it acted on so the same intent delivered
 * again does nothing. Push actions wait for the view model to finish bootstrapping as the
 * session's user before showing or answering a call. Answering can first go through a microphone
 * permission request, whose result picks up the call stored in pendingPushCall. Push registration
 * is initialised on every resume and again after the startup permission dialog returns.
 */
package ru.norvator.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.norvator.app.core.NorvaTorIncomingShare
import ru.norvator.app.push.NorvaTorPushActions
import ru.norvator.app.push.NorvaTorPushEvent
import ru.norvator.app.push.NorvaTorPushRegistration
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.NorvaTorAppearanceRoot
import ru.norvator.app.ui.LocalNorvaTorLocalizer
import ru.norvator.app.ui.NorvaTorLocalizer
import ru.norvator.app.ui.NorvaTorTranslations
import androidx.compose.runtime.CompositionLocalProvider
import ru.norvator.app.ui.NorvaTorViewModel
import ru.norvator.app.ui.l10n

class MainActivity : ComponentActivity() {
    /**
     * Only one push wait runs at a time, because a newer push intent cancels this job before
     * launching its own.
     */
    private var pushAcceptanceJob: Job? = null
    /**
     * Holds the call while the microphone dialog is open: it is set just before the launch and
     * read in the result callback.
     */
    private var pendingPushCall: NorvaTorPushEvent? = null

    private val viewModel: NorvaTorViewModel
        get() = application.norvaTorViewModel

    private val pushMicrophonePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pendingCall = pendingPushCall
            // Cleared before use so a later permission result cannot answer the same call again. A
            // result with no pending call does nothing.
            pendingPushCall = null
            if (granted && pendingCall != null) {
                viewModel.answerNativeIncomingCall(pendingCall)
            } else if (pendingCall != null) {
                viewModel.reportPushActionError(l10n("Разрешите микрофон, чтобы ответить на звонок."))
            }
        }
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Registration is initialised once the dialog returns, whatever the user chose,
            // because the result map is ignored.
            NorvaTorPushRegistration.initialize(applicationContext)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NorvaTorCrashReporter.log("activity", "MainActivity onCreate")
        // Lets content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        requestStartupPermissions()
        setContent {
            val state by viewModel.uiState.collectAsState()
            CompositionLocalProvider(LocalNorvaTorLocalizer provides NorvaTorLocalizer(NorvaTorTranslations.language.value)) {
                NorvaTorAppearanceRoot(
                    ownerId = state.currentUser?.id,
                    content = ComposableSingletonsMainActivity.lambda_2,
                )
            }
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NorvaTorCrashReporter.log("activity", "MainActivity onNewIntent")
        // Replaces the stored intent so later reads of `intent` see the new one.
        setIntent(intent)
        // A launcher tap on an already running task forces an update check before the usual
        // routing.
        if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            viewModel.refreshUpdates(force = true)
        }
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        NorvaTorPushRegistration.initialize(applicationContext)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == "ru.norvator.app.PUSH_ACCEPT" || intent?.action == "ru.norvator.app.PUSH_OPEN_CALL") {
            val action = intent.action!!
            val resolved = NorvaTorPushActions.resolve(applicationContext, intent, action)
            // Consume the action even when it is rejected.
            intent.action = Intent.ACTION_MAIN
            intent.data = null
            intent.removeExtra("action_nonce")
            intent.removeExtra("event_id")
            intent.removeExtra("owner")
            // A rejected action stops here, after its extras have already been stripped.
            resolved ?: return

            val (session, event) = resolved
            pushAcceptanceJob?.cancel()
            pushAcceptanceJob = lifecycleScope.launch {
                // Waits up to 15 seconds for bootstrapping to end with the session's user signed
                // in. On timeout the result is null.
                val confirmedState = withTimeoutOrNull(15_000) {
                    viewModel.uiState.first { state ->
                        !state.bootstrapping && state.currentUser?.id == session.userId
                    }
                }
                // The call also fails if the session is no longer current or the event has
                // expired. An expiresAt equal to the current time counts as expired.
                if (confirmedState == null || !session.isCurrent(applicationContext) || event.expiresAt <= System.currentTimeMillis()) {
                    viewModel.reportPushActionError(l10n("Звонок уже завершён. Откройте переписку, чтобы перезвонить."))
                    return@launch
                }
                // Open-call only shows the incoming call UI. Accept answers at once when
                // RECORD_AUDIO is granted; otherwise it stores the event and asks for the
                // permission.
                if (action == "ru.norvator.app.PUSH_OPEN_CALL") {
                    viewModel.showNativeIncomingCall(event)
                } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    pendingPushCall = event
                    pushMicrophonePermission.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    viewModel.answerNativeIncomingCall(event)
                }
            }
            // Push intents never fall through to share, deep-link or update handling.
            return
        }
        if (intent != null) {
            val shared = NorvaTorIncomingShare.receive(applicationContext, intent)
            // Data and the update flag are skipped for an intent that was taken as a share.
            if (shared) {
                // Consume the share action once it has been received.
                intent.action = Intent.ACTION_MAIN
                intent.removeExtra(Intent.EXTRA_STREAM)
                intent.removeExtra(Intent.EXTRA_TEXT)
                intent.clipData = null
                return
            }
        }
        // The URI is cleared after opening so handling the intent again does not reopen the link.
        intent?.data?.let { uri ->
            viewModel.openDeepLink(uri)
            intent.data = null
        }
        if (intent?.getBooleanExtra("open_update_prompt", false) == true) {
            NorvaTorCrashReporter.log("updates", "Intent requested update prompt")
            viewModel.refreshUpdates(force = true)
            // The flag is removed so a repeated delivery does not prompt again.
            intent.removeExtra("open_update_prompt")
        }
    }

    private fun requestStartupPermissions() {
        // Only notification permission is requested, and only on Android 13 or later. On older
        // versions the list is empty, no dialog is shown, and registration comes from onResume
        // alone.
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (permissions.isNotEmpty()) {
            NorvaTorCrashReporter.log("permissions", "Requesting startup permissions: ${permissions.joinToString(",")}")
            permissionsLauncher.launch(permissions.toTypedArray())
        }
    }
}
