package ru.norvator.app.core

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.stub.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class NorvaTorApiStubTest {
    private val stub = StubServer().start()

    @After
    fun stop() = stub.close()

    @Test
    fun bootstrapsRegistersSignsInAndCreatesAGuild() = runBlocking {
        val api = NorvaTorApi()
        val bootstrap = api.bootstrap()
        // Only a server answer marks the push capability as known; the fallback does not.
        assertTrue(bootstrap.nativePushCapabilityKnown)
        assertEquals("wss://app.example/gateway", bootstrap.gatewayUrl)

        val registered = api.register(NorvaTorRegisterRequest("ann@example.org", "ann", "Ann", "correct horse", "1990-01-01", null, true))
        val signedIn = api.login(" ann@example.org ", "correct horse") as NorvaTorLoginResult.Success
        assertEquals(registered.userId, signedIn.userId)
        assertEquals("ann", api.fetchMe(signedIn.token).username)

        val guildId = api.createGuild(signedIn.token, "  Book club ")
        val guilds = api.fetchGuilds(signedIn.token)
        assertEquals(listOf(guildId to "Book club"), guilds.map { it.id to it.name })
        assertEquals(listOf("general"), api.fetchGuildChannels(signedIn.token, guildId).filter { it.type == 0 }.map { it.name })
    }
}
