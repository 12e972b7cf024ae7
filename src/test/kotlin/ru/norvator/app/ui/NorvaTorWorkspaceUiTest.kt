/*
 * Drives MainActivity through Compose UI tests under Robolectric. NorvaTorNavigationFixture is the
 * outer rule, so its setup runs before the activity launches and its teardown runs after the
 * activity closes. Each test signs in through the fixture and waits for the hub tagged home-hub.
 * It then clicks by test tags, texts and content descriptions, and checks the result either on
 * screen or in the view model's uiState. The tests cover hub search, the channel drawer, refresh,
 * details and menus, link channels, tabs, direct messages, visibility across lifecycle changes and
 * invite deep links.
 */
package ru.norvator.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorWorkspaceUiTest {
    /**
     * Shared with the rule chain below; the tests read its ids, tokens and api from it to post
     * messages and to build tags.
     */
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    /**
     * A getter rather than a stored value, because compose.activity exists only after the rule has
     * launched the activity, well after this class is constructed.
     */
    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Runs the fixture's sign-in once the UI is idle, then allows up to 10 s for the hub to show;
     * every test calls it before touching the UI.
     */
    private fun signIn() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        compose.waitUntil(10_000) { compose.onAllNodesWithTagExists("home-hub") }
    }

    /**
     * True when at least one node carries the tag. Fetching nodes from a collection does not fail
     * when nothing matches, so this suits waitUntil polling.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTagExists(tag: String) =
        onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 s until any node shows exactly this text. It is used for content that
     * arrives asynchronously, such as loaded messages.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun hubSearchOpensAServerItsChannelsDetailsLinkAndTabs() {
        signIn()
        // Matches any node accepting text input inside home-hub; the text actions fail unless
        // exactly one such node exists, so the hub is expected to have a single search field.
        val search = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("home-hub")))
        search.performTextInput("zzz")
        compose.onNodeWithText("Сервер не найден").assertExists()
        // Cleared so that the next input is not typed after "zzz".
        search.performTextClearance()
        search.performTextInput("book")
        // The fixture's server must still be listed under the "book" filter for its tile to be
        // clicked; opening it is expected to show "hello general".
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        waitForText("hello general")

        // The channel list in the drawer; another channel and its messages.
        compose.onNodeWithContentDescription("Каналы").performClick()
        compose.onNodeWithTag("channel-${fixture.newsId}").performClick()
        waitForText("news item")

        // Refresh picks up a message posted meanwhile.
        kotlinx.coroutines.runBlocking { fixture.api.sendMessage(fixture.annToken, fixture.newsId, "late news", currentUserId = fixture.annId) }
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText("late news")

        // Details panel opens and closes.
        compose.onNodeWithContentDescription("Сведения").performClick()
        compose.onNodeWithTag("channel-details").assertExists()
        compose.onNodeWithTag("channel-details-close").performClick()
        compose.onNodeWithTag("channel-details").assertDoesNotExist()

        // The conversation menu lists the guild channel's actions; "members" opens the details.
        compose.onNodeWithContentDescription("Действия канала").performClick()
        compose.onNodeWithText("Отметить как прочитанное").assertExists()
        compose.onNodeWithText("Посмотреть участников").performClick()
        // Ann's member row must appear inside channel-details, not anywhere on screen. The list
        // may load asynchronously, hence the 10 s wait.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("explorer-member-${fixture.annId}") and hasAnyAncestor(hasTestTag("channel-details"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("channel-details-close").performClick()

        // A link channel opens its address.
        compose.onNodeWithContentDescription("Каналы").performClick()
        // The drawer's channel search brings the last channel into the short screen's list.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("server-channels"))).performTextInput("site")
        compose.onNodeWithTag("channel-${fixture.linkId}").performClick()
        // Waits on the view model's state rather than the screen, so the link channel is selected
        // before its open button is clicked.
        compose.waitUntilLooped { viewModel.uiState.value.selectedChannelId == fixture.linkId }
        compose.onNodeWithText("Открыть ссылку").performClick()
        // Robolectric records started activities instead of launching them. nextStartedActivity
        // takes the next recorded one, here the VIEW intent carrying the link channel's address.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page", opened.dataString)

        // Tabs: notifications, you, settings and back.
        compose.onNodeWithTag("navigation-notifications").performClick()
        compose.onNodeWithTag("notifications").assertExists()
        compose.onNodeWithTag("navigation-profile").performClick()
        // Scrolled to first, since the settings entry may lie below the visible part of the
        // profile pane.
        compose.onNodeWithTag("profile-settings").performScrollTo().performClick()
        compose.onNodeWithTag("settings-pane").assertExists()
        compose.onNodeWithText("Настройки").assertExists()
        // Closing settings should lead back to the profile pane, and the server's navigation item
        // back to its channel.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.onNodeWithTag("profile-pane").assertExists()
        compose.onNodeWithTag("navigation-guild-${fixture.guildId}").performClick()
        waitForText("hello general")
    }

    @Test
    fun directMessagesOpenAndCloseAndVisibilityIsReported() {
        signIn()
        // Read inside runOnIdle, so any state set while the activity resumed has landed.
        compose.runOnIdle { assertTrue(viewModel.uiState.value.appVisible) }
        compose.onNodeWithTag("navigation-home").performClick()
        compose.onNodeWithTag("home-dm-${fixture.dmId}").performClick()
        compose.onNodeWithTag("dm-conversation").assertExists()
        waitForText("hi bob")
        // The DM's menu opens the recipient's profile.
        compose.onNodeWithContentDescription("Действия канала").performClick()
        compose.onNodeWithText("Посмотреть профиль").performClick()
        compose.onNodeWithTag("friend-profile").assertExists()
        assertEquals(fixture.bobId, viewModel.uiState.value.selectedFriendUserId)
        // Restricted to a node inside a dialog, so that a "Закрыть" elsewhere on screen cannot be
        // clicked instead.
        compose.onNode(hasText("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithTag("dm-close").performClick()
        compose.onNodeWithTag("home-hub").assertExists()
        compose.runOnIdle { assertFalse(viewModel.uiState.value.dmConversationOpen) }

        // Moving the scenario to CREATED takes the activity through onPause and onStop. The view
        // model is expected to report the app hidden, then visible again after RESUMED.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(viewModel.uiState.value.appVisible)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(viewModel.uiState.value.appVisible)
    }

    @Test
    fun aServerChannelOpenedFromAMentionAnInviteLinkOrTheAddServerDialogReplacesTheHub() {
        // Posted before sign-in, so the mention of Ann already exists when the notifications tab
        // loads.
        kotlinx.coroutines.runBlocking { fixture.api.sendMessage(fixture.annToken, fixture.newsId, "ping <@${fixture.annId}>", currentUserId = fixture.annId) }
        signIn()
        // Each time the server's channel replaces the hub; the home button brings the hub back.
        fun landsIn(guildId: () -> String?) {
            // guildId() may stay null until the server shows up in the state. The let chain turns
            // that into false, so polling continues.
            compose.waitUntilLooped { guildId()?.let { id -> viewModel.uiState.value.let { it.selectedGuildId == id && it.selectedChannelId != null && !it.messagesLoading } } == true }
            compose.onNodeWithTag("home-hub").assertDoesNotExist()
            compose.onNodeWithTag("navigation-home").performClick()
        }
        compose.onNodeWithTag("navigation-notifications").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("ping", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ping", substring = true).performClick()
        landsIn { fixture.guildId }

        // The link opens MainActivity, which hands it to openDeepLink.
        val link = Uri.parse("https://app.example/invite/${fixture.inviteCode}")
        // resolveActivity checks only the manifest's intent filter for a browsable VIEW of the
        // invite address. The link itself is then delivered by calling openDeepLink directly.
        assertEquals(MainActivity::class.java.name, compose.activity.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0)?.activityInfo?.name)
        compose.runOnIdle { viewModel.openDeepLink(link) }
        // The fixture's invite code is expected to lead to the chess server.
        landsIn { fixture.chessId }

        // The navigation's «+» opens the dialog once: the hub shown again has none.
        compose.onNodeWithTag("navigation-add-guild").performClick()
        compose.onNodeWithTag("guild-dialog-create").performClick()
        compose.onNodeWithTag("guild-dialog-input").performTextInput("Poetry")
        compose.onNodeWithTag("guild-dialog-submit").performClick()
        // The new server's id is not known beforehand, so it is looked up by name in the state's
        // guild list.
        landsIn { viewModel.uiState.value.guilds.firstOrNull { it.name == "Poetry" }?.id }
        compose.onNodeWithTag("home-hub").assertExists()
        compose.onNodeWithTag("guild-dialog-create").assertDoesNotExist()
    }

    @Test
    fun aBrokenInviteLinkSaysWhyOnTheHubUntilALaterLinkOpens() {
        signIn()
        // An unknown code: the error text is expected inside the hub itself.
        compose.runOnIdle { viewModel.openDeepLink(Uri.parse("https://app.example/invite/nosuchcode")) }
        waitForText("Unknown Invite")
        compose.onNode(hasText("Unknown Invite") and hasAnyAncestor(hasTestTag("home-hub"))).assertExists()
        compose.runOnIdle { viewModel.openDeepLink(Uri.parse("https://app.example/invite/${fixture.inviteCode}")) }
        compose.waitUntilLooped { viewModel.uiState.value.selectedGuildId == fixture.chessId }
        // After a valid invite later selects the chess server, the earlier error is expected to be
        // cleared from updateFeedbackMessage.
        assertNull(viewModel.uiState.value.updateFeedbackMessage)
    }
}
