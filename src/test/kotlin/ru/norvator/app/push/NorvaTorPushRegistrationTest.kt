/*
 * Drives push-device registration against an in-process stub server. synchronize reconciles a
 * device token and a saved session into a device entry on the server, and clearing the session
 * turns into a revocation. The second test closes the server during an account switch, so the
 * first account's revocation must survive in the "revocations" preference and be replayed once a
 * new server with the same users and tokens is running. Each test starts its own stub, and @After
 * clears the session and closes the stub.
 */
package ru.norvator.app.push

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class NorvaTorPushRegistrationTest {
    private lateinit var stub: StubServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        stub = StubServer().start()
    }

    @After
    fun stop() {
        NorvaTorSessionStore(context).clear()
        stub.close()
    }

    /**
     * Registers a user on the stub while holding its lock and returns the issued token and user
     * id, in that order, ready to save into the session store.
     */
    private fun account(email: String): Pair<String, String> = synchronized(stub.state.lock) {
        stub.state.register(
            JSONObject().put("email", email).put("username", email.substringBefore('@'))
                .put("password", "correct horse").put("consent", true),
        )
    }.let { it.getString("token") to it.getString("user_id") }

    @Test
    fun signInRegistersTheDeviceAndSignOutRevokesIt() {
        val (token, userId) = account("anna@example.org")
        // The device token is handed over before any session exists, and the session is saved
        // afterwards, so synchronize sees both pieces.
        NorvaTorPushRegistration.onToken(context, "fcm-token-1")
        NorvaTorSessionStore(context).save(token, userId)
        assertTrue(runBlocking { NorvaTorPushRegistration.synchronize(context) })

        // This map is kept and read again after sign-out, where it must be empty.
        val devices = stub.state.users.getValue(userId).devices
        val device = devices.getValue("fcm-token-1")
        assertEquals("fcm", device.getString("provider"))
        assertEquals("ru.norvator.app", device.getString("app_id"))
        assertEquals("production", device.getString("environment"))
        assertTrue(NorvaTorPushRegistration.enabled(context))

        NorvaTorSessionStore(context).clear()
        assertTrue(runBlocking { NorvaTorPushRegistration.synchronize(context) })
        assertTrue(devices.isEmpty())
    }

    @Test
    fun aRevocationTheServerMissedIsSentAfterARestart() {
        val (first, firstId) = account("boris@example.org")
        val (second, secondId) = account("vera@example.org")
        NorvaTorPushRegistration.onToken(context, "fcm-token-2")
        NorvaTorSessionStore(context).save(first, firstId)
        runBlocking { NorvaTorPushRegistration.synchronize(context) }

        // Switching accounts while the server is away leaves the revocation pending on disk.
        stub.close()
        NorvaTorSessionStore(context).save(second, secondId)
        assertNotNull(NorvaTorPushRegistration.prefs(context).getString("revocations", null))
        // With the stub closed, synchronize throws; runCatching turns that into a failed Result,
        // and the next line checks the pending revocation is still stored.
        assertTrue(runCatching { runBlocking { NorvaTorPushRegistration.synchronize(context) } }.isFailure)
        assertNotNull(NorvaTorPushRegistration.prefs(context).getString("revocations", null))

        // After a restart (the server's devices are as they were), the next pass revokes it and
        // registers the device for the new account.
        val devices = stub.state.users.getValue(firstId).devices
        // putAll copies the user objects themselves, so the devices map captured above is the same
        // one the restarted server edits.
        val restarted = StubServer().also { it.state.users.putAll(stub.state.users); it.state.tokens.putAll(stub.state.tokens) }
        stub = restarted.start()
        assertTrue(runBlocking { NorvaTorPushRegistration.synchronize(context) })
        assertFalse(devices.containsKey("fcm-token-2"))
        assertTrue(stub.state.users.getValue(secondId).devices.containsKey("fcm-token-2"))
        // A null revocations entry shows that the replayed revocation was cleared once the server
        // accepted it.
        assertNull(NorvaTorPushRegistration.prefs(context).getString("revocations", null))
    }
}
