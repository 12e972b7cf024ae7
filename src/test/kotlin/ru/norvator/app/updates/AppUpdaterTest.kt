/*
 * Exercises AppUpdater and UpdateCheckWorker under Robolectric against a StubServer that is
 * started before each test and closed after it. The server publishes a generated 200 000-byte APK
 * with a version code and name. One test fetches the manifest, requests a download with a replaced
 * SHA-256 and waits on downloadState for a final phase. It expects a failure, no cached file and
 * no install activity. The other test runs the worker by hand and expects exactly one
 * notification, whose intent opens MainActivity with the open_update_prompt flag.
 */
package ru.norvator.app.updates

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.impl.utils.futures.SettableFuture
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.norvator.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private lateinit var stub: StubServer
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Deterministic content that is not all one value: byte i is i*31 truncated to a signed byte.
     * For example, i=5 gives 155, stored as -101.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }

    @Before
    fun start() {
        stub = StubServer().start()
    }

    @After
    fun stop() {
        // Cleared before the server closes, so that no download is left behind for the next test.
        AppUpdater.clearDownload(context)
        stub.close()
    }

    /**
     * Blocks for up to 20 s for the first state whose phase is final, "ready" or "failed";
     * withTimeout throws if neither arrives.
     */
    private fun finished(): UpdateDownloadState = runBlocking {
        withTimeout(20_000) { AppUpdater.downloadState.first { it.phase == "ready" || it.phase == "failed" } }
    }

    @Test
    fun anApkWhoseChecksumDoesNotMatchIsRefused() {
        stub.publishUpdate(apk, versionCode = 3, versionName = "3.0")
        val manifest = runBlocking { AppUpdater.checkForUpdate(context) }!!
        // Replaces the manifest's digest with a well-formed 64-digit one, so the downloaded bytes
        // are checked against that value.
        AppUpdater.download(context, manifest.copy(sha256 = "0".repeat(64)))
        val state = finished()
        assertEquals("failed", state.phase)
        assertNotNull(state.message)
        assertFalse(File(context.cacheDir, "updates/norvator-update.apk").exists())
        // Calling install after a failed download is expected to start no activity.
        AppUpdater.install(context)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun aPeriodicCheckPostsTheNotificationThatOpensThePrompt() {
        stub.publishUpdate(apk, versionCode = 4, versionName = "4.0")
        val executor = Executors.newSingleThreadExecutor()
        // Built by hand so the worker runs directly, without WorkManager; both updaters return
        // futures that are already complete.
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
        )
        // runBlocking waits for doWork to finish before the notification is read.
        runBlocking { UpdateCheckWorker(context, parameters).doWork() }

        // single() also fails if more than one notification was posted.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals("ru.norvator.app.MainActivity", opened.component!!.className)
        assertTrue(opened.getBooleanExtra("open_update_prompt", false))
    }
}
