package ru.norvator.app.core

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.core.NorvaTorEndpointPolicy.Purpose

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorEndpointPolicyTest {
    private val policy = NorvaTorEndpointPolicy("https://app.example")

    /**
     * runCatching turns a normal return from requireAllowed into true and any throw into false, so
     * a refusal is whatever exception the policy raises.
     */
    private fun allowed(url: String, purpose: Purpose) = runCatching { policy.requireAllowed(url, purpose) }.isSuccess

    @Test
    fun fallbackBootstrapAndTheAppsOwnAddressesPass() = runBlocking {
        // No server answers for app.example here, so bootstrap ends on its fallback.
        val api = NorvaTorApi()
        val bootstrap = api.bootstrap()
        // A false capability flag shows these are the fallback addresses, so the four checks below
        // test what the app uses when bootstrap gets no answer.
        assertFalse(bootstrap.nativePushCapabilityKnown)
        assertTrue(allowed(bootstrap.apiBaseUrl, Purpose.ApiRequest))
        assertTrue(allowed(bootstrap.mediaBaseUrl, Purpose.Media))
        assertTrue(allowed(bootstrap.gatewayUrl, Purpose.Gateway))
        assertTrue(allowed(bootstrap.webAppUrl, Purpose.WebApp))
        assertTrue(allowed(bootstrapUrl, Purpose.Bootstrap))
        assertTrue(allowed("https://app.example/api/", Purpose.ApiBase))
        assertTrue(allowed("${bootstrap.apiBaseUrl}/channels/12/messages?limit=50&before=7", Purpose.ApiRequest))
        assertTrue(allowed("${bootstrap.apiBaseUrl}/users/@me/guilds", Purpose.ApiRequest))
        // The emoji goes through encodePathSegment before it is joined into the path, and the
        // literal @me segment follows it; the whole URL must still pass as an ApiRequest.
        assertTrue(allowed("${bootstrap.apiBaseUrl}/channels/1/messages/2/reactions/${encodePathSegment("👍")}/@me", Purpose.ApiRequest))
        // This gateway query passes, but the refused list in the next test has a token query on
        // the same path.
        assertTrue(allowed("wss://app.example/gateway?v=1&encoding=json&compress=none", Purpose.Gateway))
        assertTrue(allowed("https://app.example/web/gif-library/catalog.json", Purpose.GifCatalog))
        // The guild wallpaper URL is built only when the media base passes the policy.
        assertEquals(
            "https://app.example/media/wallpapers/42/0123abcd.gif?size=2048",
            guildWallpaperMediaUrl("https://app.example", bootstrap.mediaBaseUrl, "42", "a_0123abcd"),
        )
    }

    @Test
    fun foreignHostsSchemesPortsAndTraversalAreRefused() {
        // Each entry changes one part of an allowed URL: the host, the scheme, the scheme against
        // the purpose, the port, user info, a fragment, dot segments (plain and percent-encoded in
        // both cases), an encoded slash or backslash, an empty segment, a raw backslash, leading
        // whitespace, another API version, or a query on bootstrap, gateway or media.
        listOf(
            "https://messenger.example/api/v1/users/@me" to Purpose.ApiRequest,
            "https://catalog.example/web/gif-library/catalog.json" to Purpose.GifCatalog,
            "http://app.example/api/v1/users/@me" to Purpose.ApiRequest,
            "https://app.example/gateway" to Purpose.Gateway,
            "wss://app.example/api/v1" to Purpose.ApiRequest,
            "https://app.example:8443/api/v1/users/@me" to Purpose.ApiRequest,
            "https://user@app.example/api/v1/users/@me" to Purpose.ApiRequest,
            "https://app.example/api/v1/users/@me#x" to Purpose.ApiRequest,
            "https://app.example/api/v1/../bootstrap" to Purpose.ApiRequest,
            "https://app.example/api/v1/%2E%2E/%2e%2e/bootstrap" to Purpose.ApiRequest,
            "https://app.example/api/v1/a%2Fb" to Purpose.ApiRequest,
            "https://app.example/api/v1/a%5cb" to Purpose.ApiRequest,
            "https://app.example/api/v1//users" to Purpose.ApiRequest,
            "https://app.example/api/v1\\users" to Purpose.ApiRequest,
            " https://app.example/api/v1" to Purpose.ApiRequest,
            "https://app.example/api/v2/users" to Purpose.ApiRequest,
            "https://app.example/bootstrap?next=x" to Purpose.Bootstrap,
            "wss://app.example/gateway?token=abc" to Purpose.Gateway,
            "https://app.example/media?x=1" to Purpose.Media,
        ).forEach { (url, purpose) -> assertFalse(url, allowed(url, purpose)) }
        // With a media base on another host, the helper gives null instead of a wallpaper URL.
        assertEquals(null, guildWallpaperMediaUrl("https://app.example", "https://cdn.example/media", "42", "0123abcd"))
    }
}
