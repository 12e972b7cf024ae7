/*
 * Turns Firebase Cloud Messaging on or off for the app and feeds the resulting token to
 * NorvaTorPushRegistration; @Synchronized keeps calls from overlapping. It stops early when
 * registration is not configured, or when Google Play services are unavailable, which it records
 * as a status message. It also stops early when push is being disabled and no default FirebaseApp
 * exists yet. Otherwise it reuses or creates the default app, sets FCM auto-init to match enabled,
 * and when enabled fetches the token asynchronously.
 */
package ru.norvator.app.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import ru.norvator.app.ui.l10n

internal object NorvaTorFirebaseTransport {
    @Synchronized
    fun configure(context: Context, enabled: Boolean) {
        if (!NorvaTorPushRegistration.configured()) return
        if (
            GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
        ) {
            NorvaTorPushRegistration.setStatus(
                context,
                l10n("Для push-уведомлений нужны сервисы Google Play."),
            )
            return
        }

        // Only the app with the default name is reused, and a new app is initialized only when
        // enabling.
        val app = FirebaseApp.getApps(context)
            .firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: if (!enabled) return else FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .build(),
            )
        // FirebaseMessaging.getInstance() works on the default app, so any other app ends the
        // setup here.
        if (app.name != FirebaseApp.DEFAULT_APP_NAME) return

        val messaging = FirebaseMessaging.getInstance()
        // This is set before the enabled check, so disabling also turns off automatic token
        // generation.
        messaging.isAutoInitEnabled = enabled
        if (!enabled) return
        // The token arrives after configure has returned, so these listeners run outside the
        // synchronized block.
        messaging.token
            .addOnSuccessListener { token ->
                NorvaTorPushRegistration.onToken(context, token)
            }
            .addOnFailureListener {
                // A failure is only reported as a status message here and does not retry.
                NorvaTorPushRegistration.setStatus(
                    context,
                    l10n(
                        "Не удалось зарегистрировать push. " +
                            "Повторим при подключении.",
                    ),
                )
            }
    }
}
