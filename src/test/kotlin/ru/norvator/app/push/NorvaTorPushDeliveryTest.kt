/*
 * Robolectric tests of push delivery against a stub server held by NorvaTorNavigationFixture,
 * where Ann and Bob share a DM. Each push builds FCM-style data, hands it to
 * NorvaTorFirebaseMessagingService, runs the queued NorvaTorPushEventWorker by hand, and counts or
 * reads the notifications that result. Message pushes check duplicates, do-not-disturb, a muted DM
 * and blocking. Call pushes check that Accept opens MainActivity and joins the call, that a ring
 * expiring during start-up shows the app's message, that repeated rings show one call
 * notification, and that Decline stops the ringing through NorvaTorDeclineCallWorker. Before
 * pushing, each test registers an FCM token and saves Ann's session, and synchronize must succeed.
 */
package ru.norvator.app.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import androidx.startup.AppInitializer
import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManagerInitializer
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.core.NorvaTorNotificationPreferences
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.ui.NorvaTorNavigationFixture
import ru.norvator.app.ui.awaitState
import ru.norvator.app.ui.l10n

@RunWith(RobolectricTestRunner::class)
class NorvaTorPushDeliveryTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This is a shadow over the live NotificationManager, so every read sees all notifications
     * posted so far in this test.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** What the manifest's InitializationProvider does on a device: start WorkManager. */
    @Before
    fun startWorkManager() {
        // Without this, WorkManagerImpl.getInstance in runQueued would find no WorkManager
        // instance to read the queue from.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    @After
    fun signOut() {
        // Clearing the saved session and the shared preferences object keeps one test's sign-in
        // and mutes out of the next.
        NorvaTorSessionStore(context).clear()
        NorvaTorNotificationPreferences.clear()
        // A started MainActivity leaves the app marked visible, which holds back pushed messages.
        NorvaTorPushDelivery.appVisible = false
    }

    /** Bob writes to Ann's DM; the host hands the push to the service, and the worker delivers it. */
    private fun push(text: String, times: Int = 1, afterSending: () -> Unit = {}): Int {
        // The count is taken first, so the result is only the number of notifications added by
        // this push.
        val before = notifications.allNotifications.size
        // The message must really exist on the server, as the worker fetches its text from there.
        val message = runBlocking { fixture.api.sendMessage(fixture.bobToken, fixture.dmId, text, currentUserId = fixture.bobId) }
        // This runs after the message exists but before the push is handled, which is how the
        // block test makes Bob blocked after writing.
        afterSending()
        // A message push carries version "0", an event id of "message:" plus the message id, and
        // an expiry one minute ahead.
        val data = mapOf(
            "type" to "message", "event_id" to "message:${message.id}", "recipient_user_id" to fixture.annId,
            "channel_id" to fixture.dmId, "message_id" to message.id, "actor_user_id" to fixture.bobId,
            "version" to "0", "expires_at" to (System.currentTimeMillis() + 60_000).toString(),
            "environment" to "production", "app_id" to "ru.norvator.app",
        )
        val service = Robolectric.buildService(NorvaTorFirebaseMessagingService::class.java).create().get()
        // Every delivery carries the same event id, which is how the duplicate case is built.
        repeat(times) { service.onMessageReceived(RemoteMessage.Builder("norvator@fcm").setData(data).build()) }
        runQueued(NorvaTorPushEventWorker::class.java.name)
        return notifications.allNotifications.size - before
    }

    @Test
    fun aPushedMessageNotifiesUnlessMutedBlockedOrDoNotDisturb() {
        NorvaTorPushRegistration.onToken(context, "fcm-token")
        NorvaTorSessionStore(context).save(fixture.annToken, fixture.annId)
        // synchronize has to report success, or no push would be registered for Ann.
        assertTrue(runBlocking { NorvaTorPushRegistration.synchronize(context) })

        // Pushed twice, the message notifies once, with its text fetched from the server.
        assertEquals(1, push("are you there?", times = 2))
        val shown = notifications.allNotifications.last()
        assertEquals("are you there?", shown.extras.getString(NotificationCompat.EXTRA_TEXT))

        // Do-not-disturb.
        synchronized(fixture.stub.state.lock) { fixture.stub.state.users.getValue(fixture.annId).settings.put("status", "dnd") }
        assertEquals(0, push("still there?"))
        synchronized(fixture.stub.state.lock) { fixture.stub.state.users.getValue(fixture.annId).settings.put("status", "online") }

        // The DM muted (as the gateway's READY hands the settings over).
        val muted = JSONObject().put("guild_id", JSONObject.NULL)
            .put("channel_overrides", JSONObject().put(fixture.dmId, JSONObject().put("muted", true)))
        NorvaTorNotificationPreferences.onGateway(
            fixture.annToken, "READY",
            JSONObject().put("user", JSONObject().put("id", fixture.annId)).put("user_guild_settings", JSONArray().put(muted)),
        )
        assertEquals(0, push("hello?"))
        // The mute is cleared so that the next push is held back only by the block.
        NorvaTorNotificationPreferences.clear()

        // Bob blocked after writing.
        assertEquals(0, push("last try") { synchronized(fixture.stub.state.lock) { fixture.stub.state.setRelationship(fixture.annId, fixture.bobId, 2) } })
    }

    /**
     * WorkManager holds the queued work (its network constraint is never met here): the test
     * runs each queued worker of the class as WorkManager would, then drops it from the queue.
     */
    private fun runQueued(tag: String) {
        // A worker is run only if it is still ENQUEUED, then all work under the tag is cancelled.
        // That way a later call does not run the same work again.
        val work = WorkManagerImpl.getInstance(context)
        for (info in work.getWorkInfosByTag(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }) {
            // Each worker gets its own single-thread executor as its background executor. Its
            // stored input is read from the WorkSpec on that executor.
            val background = Executors.newSingleThreadExecutor()
            val input = background.submit<Data> { work.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input }.get()
            val parameters = WorkerParameters(
                info.id, input, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, background,
                work.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
                WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
                WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
            )
            // The tag passed in is the worker's class name, so the default factory can build it by
            // name. doWork must return success.
            val worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, tag, parameters) as CoroutineWorker
            assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        }
        work.cancelAllWorkByTag(tag).result.get()
    }

    /** Bob rings Ann (the ring expiring at [expiresAt], when given); the pushed call shows its notification. */
    private fun pushedCall(expiresAt: Long? = null): Notification {
        NorvaTorPushRegistration.onToken(context, "fcm-token")
        NorvaTorSessionStore(context).save(fixture.annToken, fixture.annId)
        assertTrue(runBlocking { NorvaTorPushRegistration.synchronize(context) })
        // Under the server's lock, Bob rings the DM and the call state is read. Ann's ring expiry
        // is replaced when expiresAt is given. The state is copied through toString, so later
        // server changes leave it alone.
        val call = synchronized(fixture.stub.state.lock) {
            val state = fixture.stub.state
            state.ring(state.users.getValue(fixture.bobId), state.channels.getValue(fixture.dmId), emptyList())
            val call = state.callState(state.channels.getValue(fixture.dmId))
            expiresAt?.let { call.getJSONObject("ringing_expires_at").put(fixture.annId, it) }
            JSONObject(call.toString())
        }
        // The version and expiry come from Ann's own entries in the call state, so the push
        // matches the server's current ring.
        val messageId = call.getString("message_id")
        val data = mapOf(
            "type" to "call_invite", "event_id" to "call:$messageId", "recipient_user_id" to fixture.annId,
            "channel_id" to fixture.dmId, "message_id" to messageId, "actor_user_id" to fixture.bobId,
            "version" to call.getJSONObject("ringing_versions").getLong(fixture.annId).toString(),
            "expires_at" to call.getJSONObject("ringing_expires_at").getLong(fixture.annId).toString(),
            "environment" to "production", "app_id" to "ru.norvator.app",
        )
        Robolectric.buildService(NorvaTorFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("norvator@fcm").setData(data).build())
        runQueued(NorvaTorPushEventWorker::class.java.name)
        // single fails unless exactly one call-category notification is showing.
        return notifications.allNotifications.single { it.category == NotificationCompat.CATEGORY_CALL }
    }

    /** The intent Accept starts MainActivity with. */
    private val Notification.accept: Intent
        get() = shadowOf(actions.map { it.actionIntent }.single { shadowOf(it).isActivity }).savedIntent

    @Test
    fun acceptingAPushedCallOpensTheAppAndJoinsTheCall() {
        // Joining the call needs these permissions granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val accept = pushedCall().accept
        // The app is running in the background, signed in, when Accept is tapped.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = activity.get().application.norvaTorViewModel
        // The test waits until the app has finished bootstrapping and signed in, so Accept arrives
        // at a running app.
        viewModel.awaitState { !it.bootstrapping && it.currentUser != null }
        activity.newIntent(accept)
        val state = viewModel.awaitState { it.voiceSession.channelId == fixture.dmId }
        assertTrue(state.dmConversationOpen && state.selectedChannelId == fixture.dmId)
        // Joining removes the ringing notification.
        assertTrue(notifications.allNotifications.none { it.category == NotificationCompat.CATEGORY_CALL })
        // Leaving the call ensures no voice session is still active when the test ends.
        viewModel.leaveVoiceChannel()
    }

    @Test
    fun acceptingACallThatEndsWhileTheAppStartsShowsTheAppsMessage() {
        // The ring expires six seconds from now.
        val expiresAt = System.currentTimeMillis() + 6_000
        // The activity is only created, so its start work waits on the main looper while the sleep
        // below lets the ring expire.
        val activity = Robolectric.buildActivity(MainActivity::class.java, pushedCall(expiresAt).accept).create().get()
        // The main looper is not run meanwhile, so the app's start is still under way when the ring expires.
        Thread.sleep((expiresAt + 100 - System.currentTimeMillis()).coerceAtLeast(0))
        val ended = l10n("Звонок уже завершён. Откройте переписку, чтобы перезвонить.")
        // The wait is for the app's ended-call message, passed through l10n so it matches the
        // active locale.
        val state = activity.application.norvaTorViewModel.awaitState { it.updateFeedbackMessage == ended }
        assertTrue(state.voiceSession.channelId == null)
    }

    @Test
    fun aSecondCallInTheDmRingsFromItsFirstRing() {
        // Each pushedCall asserts exactly one call notification, so pushing the same ring again
        // must not add a second one.
        pushedCall()
        pushedCall()
        // The call ends (nobody is left in it), and its notification goes.
        synchronized(fixture.stub.state.lock) { fixture.stub.state.voiceLeft(fixture.dmId) }
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        pushedCall()
    }

    @Test
    fun aPushedCallRingsAndDeclineStopsTheRinging() {
        val ringing = pushedCall()

        // Decline: the broadcast action goes to the receiver, whose worker tells the server.
        ringing.actions.map { it.actionIntent }.single { shadowOf(it).isBroadcast }.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.none { it.category == NotificationCompat.CATEGORY_CALL })
        runQueued(NorvaTorDeclineCallWorker::class.java.name)
        synchronized(fixture.stub.state.lock) {
            assertTrue(fixture.stub.state.callState(fixture.stub.state.channels.getValue(fixture.dmId)).getJSONArray("ringing").length() == 0)
        }
    }
}
