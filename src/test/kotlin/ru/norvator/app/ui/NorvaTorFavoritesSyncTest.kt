/*
 * Checks that starred channels sync both ways between the view model's favoritesSync and Ann's
 * record on the stub server, and that a star saved locally before cloud sync is imported once. A
 * change from another device is made by writing to the server with its current revision, and the
 * gateway brings it here. The last test checks that pending edits round-trip through encoding only
 * for the owner they were written for.
 */
package ru.norvator.app.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NorvaTorFavoritesSyncTest {
    @get:Rule
    val fixture = NorvaTorNavigationFixture()

    /**
     * Polls every 20 ms for up to 10 seconds and drains the main looper each round so posted work
     * runs; on timeout, check throws IllegalStateException.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Reads Ann's server-side user record while holding the stub's lock.
     */
    private fun annOnServer() = synchronized(fixture.stub.state.lock) { fixture.stub.state.users.getValue(fixture.annId) }

    @Test
    fun aStarredChannelReachesTheServerAndAnotherDevicesChangeComesBack() {
        val viewModel = NorvaTorViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.awaitState { !it.bootstrapping }
        fixture.signIn(viewModel)
        viewModel.awaitState { it.currentUser != null }
        viewModel.selectGuild(fixture.guildId)
        val general = viewModel.awaitState { it.guildChannels.isNotEmpty() }.guildChannels.first { it.id == fixture.generalId }
        // The toggle is made only after the favourites have loaded.
        await { viewModel.favoritesSync.view.value.loaded }

        viewModel.favoritesSync.toggle(general)
        // The star shows locally at once, while the server copy is awaited next.
        assertEquals(setOf(fixture.generalId), viewModel.favoritesSync.view.value.channelIds)
        await { annOnServer().favorites.getJSONArray("channels").length() == 1 }
        assertEquals(fixture.generalId, annOnServer().favorites.getJSONArray("channels").getJSONObject(0).getString("channel_id"))

        // Another of Ann's devices takes the star away; the gateway brings the change here.
        runBlocking { fixture.api.putFavorites(fixture.annToken, annOnServer().favoritesRevision, JSONObject().put("channels", JSONArray())) }
        await { viewModel.favoritesSync.view.value.channelIds.isEmpty() }
    }

    @Test
    fun aChannelStarredBeforeTheCloudIsImportedAndCanBeTakenAway() {
        val prefs = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("norvator_home_v2", Context.MODE_PRIVATE)
        // Writes a star to local preferences under the user id and "favorite-channels", as the app
        // kept it before cloud favourites; commit writes synchronously.
        prefs.edit().putStringSet("${fixture.annId}:favorite-channels", setOf(fixture.generalId)).commit()
        fixture.signedIn()
        // Waits until the import flag is set and the server holds the one starred channel.
        await { prefs.getBoolean("${fixture.annId}:favorites-cloud-import-v1", false) && annOnServer().favorites.getJSONArray("channels").length() == 1 }

        // Started again after the import, the app shows the star on the channel and can take it away.
        val viewModel = fixture.signedIn()
        viewModel.selectGuild(fixture.guildId)
        val general = viewModel.awaitState { it.guildChannels.isNotEmpty() }.guildChannels.first { it.id == fixture.generalId }
        await { viewModel.favoritesSync.view.value.loaded }
        assertEquals(setOf(fixture.generalId), viewModel.favoritesSync.view.value.channelIds)
        viewModel.favoritesSync.toggle(general)
        await { annOnServer().favorites.getJSONArray("channels").length() == 0 }
    }

    @Test
    fun pendingEditsReadBackAsWrittenForTheirOwnerOnly() {
        val edits = listOf(FavoriteMutation("1", "@me", null, true), FavoriteMutation("2", "9", "5", false))
        assertEquals(edits, decodeFavoritePending("ann", encodeFavoritePending("ann", edits)))
        // Data encoded for "ann" decodes to null when it is read for "bob".
        assertNull(decodeFavoritePending("bob", encodeFavoritePending("ann", edits)))
    }
}
