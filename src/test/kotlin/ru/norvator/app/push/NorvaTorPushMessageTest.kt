package ru.norvator.app.push

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import androidx.startup.AppInitializer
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
import ru.norvator.app.ui.NorvaTorNavigationFixture

@RunWith(RobolectricTestRunner::class)
class NorvaTorPushMessageTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** What the manifest's InitializationProvider does on a device: start WorkManager. */
    @Before
    fun startWorkManager() {
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    @After
    fun signOut() {
        NorvaTorSessionStore(context).clear()
        NorvaTorNotificationPreferences.clear()
    }

    /** Bob writes to Ann's DM; the host hands the push to the service, and the worker delivers it. */
    private fun push(text: String, times: Int = 1, afterSending: () -> Unit = {}): Int {
        val before = notifications.allNotifications.size
        val message = runBlocking { fixture.api.sendMessage(fixture.bobToken, fixture.dmId, text, currentUserId = fixture.bobId) }
        afterSending()
        val data = mapOf(
            "type" to "message", "event_id" to "message:${message.id}", "recipient_user_id" to fixture.annId,
            "channel_id" to fixture.dmId, "message_id" to message.id, "actor_user_id" to fixture.bobId,
            "version" to "0", "expires_at" to (System.currentTimeMillis() + 60_000).toString(),
            "environment" to "production", "app_id" to "ru.norvator.app",
        )
        val service = Robolectric.buildService(NorvaTorFirebaseMessagingService::class.java).create().get()
        repeat(times) { service.onMessageReceived(RemoteMessage.Builder("norvator@fcm").setData(data).build()) }
        // WorkManager holds the queued work (its network constraint is never met here): the test
        // runs each queued worker as WorkManager would, then drops it from the queue.
        val work = WorkManagerImpl.getInstance(context)
        val tag = NorvaTorPushEventWorker::class.java.name
        for (info in work.getWorkInfosByTag(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }) {
            val background = Executors.newSingleThreadExecutor()
            val input = background.submit<Data> { work.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input }.get()
            val parameters = WorkerParameters(
                info.id, input, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, background,
                work.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
                WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
                WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
            )
            assertEquals(ListenableWorker.Result.success(), runBlocking { NorvaTorPushEventWorker(context, parameters).doWork() })
        }
        work.cancelAllWorkByTag(tag).result.get()
        return notifications.allNotifications.size - before
    }

    @Test
    fun aPushedMessageNotifiesUnlessMutedBlockedOrDoNotDisturb() {
        NorvaTorPushRegistration.onToken(context, "fcm-token")
        NorvaTorSessionStore(context).save(fixture.annToken, fixture.annId)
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
        NorvaTorNotificationPreferences.clear()

        // Bob blocked after writing.
        assertEquals(0, push("last try") { synchronized(fixture.stub.state.lock) { fixture.stub.state.setRelationship(fixture.annId, fixture.bobId, 2) } })
    }
}
