/*
 * Tests NorvaTorNotificationPreferences, a shared object that keeps notification settings per
 * account token. It is fed gateway events through onGateway and queried through selected, isReady
 * and shouldNotify. Before each test, ready() loads one READY payload. That payload gives user 1
 * the role r1 in guild 100, and sets a guild default of 1 and a guild level of 3. It also sets
 * overrides for channels 200, 202 and 203 and gives the DM ("@me") settings level 2. Because a
 * later READY replaces the settings held for that token, each test starts from the same state.
 */
package ru.norvator.app.core

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorNotificationPreferencesTest {
    /**
     * This is the object itself, not a new instance, so its state carries from one test to the
     * next and from this class into any other test that uses it.
     */
    private val prefs = NorvaTorNotificationPreferences

    @Before
    fun ready() {
        // Channel 201 has 200 as its parent. Channel 200 is muted until a far-future end time,
        // while channel 203's mute ended in the past. The entry whose guild_id is null holds the
        // DM settings.
        prefs.onGateway(
            "tok",
            "READY",
            JSONObject(
                """
                {"user":{"id":"1"},
                 "guilds":[{"id":"100","default_message_notifications":1,
                            "members":[{"user_id":"1","roles":["r1"]}],
                            "channels":[{"id":"201","parent_id":"200"}]}],
                 "user_guild_settings":[
                   {"guild_id":"100","message_notifications":3,"channel_overrides":{
                      "200":{"muted":true,"mute_config":{"end_time":"2999-01-01T00:00:00Z"}},
                      "202":{"message_notifications":0},
                      "203":{"muted":true,"mute_config":{"end_time":"2000-01-01T00:00:00Z"}}}},
                   {"guild_id":null,"message_notifications":2}]}
                """,
            ),
        )
    }

    /**
     * The extra text is spliced in right after channel_id, so any extra field must begin with its
     * own comma.
     */
    private fun message(channel: String, extra: String = "") =
        JSONObject("""{"guild_id":"100","channel_id":"$channel"$extra}""")

    @Test
    fun levelsFollowMutesOverridesAndTheOwningToken() {
        // A guild level of 3 reads back as Inherit, channel 200's live mute gives None, and
        // channel 202's level 0 gives All. Channel 203's expired mute is ignored, so it also reads
        // Inherit.
        assertEquals(NorvaTorNotificationLevel.Inherit, prefs.selected("tok", "100"))
        assertEquals(NorvaTorNotificationLevel.None, prefs.selected("tok", "100", "200"))
        assertEquals(NorvaTorNotificationLevel.All, prefs.selected("tok", "100", "202"))
        assertEquals(NorvaTorNotificationLevel.Inherit, prefs.selected("tok", "100", "203"))
        // A null guild selects the DM entry, whose level 2 reads as None.
        assertEquals(NorvaTorNotificationLevel.None, prefs.selected("tok", null))
        // Another account's token sees neutral answers, and events under it change nothing.
        assertEquals(NorvaTorNotificationLevel.Inherit, prefs.selected("other", "100", "200"))
        // markUnsynchronized clears readiness, and a RESUMED event sets it again even though its
        // payload is empty.
        prefs.markUnsynchronized("tok")
        assertFalse(prefs.isReady("tok"))
        prefs.onGateway("tok", "RESUMED", JSONObject())
        assertTrue(prefs.isReady("tok"))
        // A READY that carries no settings is ready too, with every level inherited.
        prefs.onGateway("tok", "READY", JSONObject("""{"user":{"id":"1"},"guilds":[]}"""))
        assertTrue(prefs.isReady("tok"))
        assertEquals(NorvaTorNotificationLevel.Inherit, prefs.selected("tok", "100", "200"))
    }

    @Test
    fun shouldNotifyAppliesInheritanceMentionsAndSuppression() {
        // Guild default 1 (mentions only) applies where channel and guild inherit.
        assertFalse(prefs.shouldNotify("tok", message("300"), "1"))
        // The third argument is the current user id, and this message mentions user 1 directly.
        assertTrue(prefs.shouldNotify("tok", message("300", ""","mentions":[{"id":"1"}]"""), "1"))
        // r1 is one of user 1's roles, taken from the members list in READY.
        assertTrue(prefs.shouldNotify("tok", message("300", ""","mention_roles":["r1"]"""), "1"))
        assertTrue(prefs.shouldNotify("tok", message("300", ""","mention_everyone":true"""), "1"))
        // Channel 202's own level 0 (All) notifies even without any mention.
        assertTrue(prefs.shouldNotify("tok", message("202"), "1"))
        // A muted parent silences its child; the suppress flag silences even a mention.
        assertFalse(prefs.shouldNotify("tok", message("201", ""","mentions":[{"id":"1"}]"""), "1"))
        // Flag 4096 silences a message that would otherwise notify through channel 202's All
        // level.
        assertFalse(prefs.shouldNotify("tok", message("202", ""","flags":4096"""), "1"))
        // Direct messages use the "@me" settings, here level 2 (none).
        assertFalse(prefs.shouldNotify("tok", JSONObject("""{"channel_id":"5","channel_type":1}"""), "1"))
        // An unknown token never notifies, even for channel 202.
        assertFalse(prefs.shouldNotify("other", message("202"), "1"))
        // Setting guild 100 to level 0 replaces the guild's Inherit with All, so a plain message
        // in channel 300 now notifies.
        prefs.onGateway("tok", "USER_GUILD_SETTINGS_UPDATE", JSONObject("""{"guild_id":"100","message_notifications":0}"""))
        assertTrue(prefs.shouldNotify("tok", message("300"), "1"))
    }
}
