/*
 * Runs the full app under Robolectric with native graphics and checks guild flows through the UI
 * and the view model. These are creating and joining from the add-server dialog, joining by link,
 * and then the administration dialog's overview and its Channels and Members tabs. A navigation
 * fixture supplies the stub server, accounts, ids and invite code, and a sign-in helper brings the
 * app to the home hub before each flow. Most steps tap tagged nodes and then wait on the view
 * model's state or on the stub's stored data, read under its lock, rather than on fixed delays.
 */
package ru.norvator.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

/**
 * Servers from the signed-in workspace against the stub: create and join through the add-server
 * dialog and the view model, then the administration dialog's overview (rename, wallpaper, leave).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorvaTorGuildJobsTest {
    /**
     * Holds the stub server, its API client, the accounts and the guild and channel ids these
     * tests use.
     */
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The fixture is the outer rule, so its setup runs before the activity is launched and its
     * teardown after the activity rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    /**
     * Looked up through the activity's application on each access, so it reads the view model the
     * running app uses.
     */
    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Polls for up to 10 seconds until at least one node carries the tag.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn() {
        // Sign-in runs on the UI thread once idle, and the home hub's tag appearing marks the end
        // of navigation.
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitForTag("home-hub")
    }

    /**
     * Null when the current state has no guild of that name.
     */
    private fun guildNamed(name: String) = viewModel.uiState.value.guilds.firstOrNull { it.name == name }

    @Test
    fun createAndJoinServersThroughTheDialogAndTheViewModel() {
        signIn()
        compose.onNodeWithTag("navigation-add-guild").performClick()
        compose.onNodeWithTag("guild-dialog-create").performClick()
        compose.onNodeWithTag("guild-dialog-input").performTextInput("Poetry")
        compose.onNodeWithTag("guild-dialog-submit").performClick()
        // The dialog closing is the first sign that creation succeeded; the state is then awaited
        // until the guild appears and is selected.
        waitGone("guild-dialog-input")
        val created = viewModel.awaitState { s -> s.guilds.any { it.name == "Poetry" } && s.selectedGuildId != null }
        assertEquals(guildNamed("Poetry")!!.id, created.selectedGuildId)

        // A wrong code keeps the dialog open with the server's refusal; the right one joins.
        compose.onNodeWithTag("navigation-add-guild").performClick()
        compose.onNodeWithTag("guild-dialog-join").performClick()
        compose.onNodeWithTag("guild-dialog-input").performTextInput("nope")
        compose.onNodeWithTag("guild-dialog-submit").performClick()
        // Waits for the failed join to finish, with isWorking false and a channel error set, whose
        // text the dialog must then show.
        compose.waitUntilLooped { !viewModel.uiState.value.isWorking && viewModel.uiState.value.channelError != null }
        compose.onNodeWithText(viewModel.uiState.value.channelError!!).assertExists()
        compose.onNodeWithTag("guild-dialog-input").performTextClearance()
        // The fixture's invite code belongs to the Chess guild, which becomes selected with its
        // channels loaded.
        compose.onNodeWithTag("guild-dialog-input").performTextInput(fixture.inviteCode)
        compose.onNodeWithTag("guild-dialog-submit").performClick()
        viewModel.awaitState { s -> s.selectedGuildId == fixture.chessId && s.guildChannels.isNotEmpty() }
        waitGone("guild-dialog-input")

        // By link, through the view model.
        val go = runBlocking { fixture.api.createGuild(fixture.bobToken, "Go") }
        val code = runBlocking { fixture.api.createInvite(fixture.bobToken, fixture.api.fetchGuildChannels(fixture.bobToken, go).first { it.type == 0 }.id) }
        compose.runOnIdle { viewModel.joinServer("https://app.example/invite/$code") }
        viewModel.awaitState { s -> s.selectedGuildId == go && s.guilds.any { it.id == go } }
    }

    @Test
    fun ownerRenamesAndSetsPreviewsAndRemovesTheWallpaperAndAMemberLeaves() {
        signIn()
        openAdmin(fixture.guildId)
        compose.onNodeWithTag("guild-name").performTextClearance()
        compose.onNodeWithTag("guild-name").performTextInput("Readers")
        compose.onNodeWithTag("guild-name-save").performClick()
        viewModel.awaitState { s -> s.guilds.any { it.name == "Readers" } }

        // A picked image is shown as a preview before it is saved.
        val image = File(compose.activity.cacheDir, "wall.png").apply {
            // A 1200 by 700 ARGB image written as PNG into the cache directory, later returned as
            // the picker's result.
            outputStream().use { Bitmap.createBitmap(1200, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The button stays disabled until the rename's reply has come back.
        compose.waitUntilLooped { compose.onAllNodes(hasTestTag("guild-wallpaper-choose") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("guild-wallpaper-choose").performScrollTo().performClick()
        // MainActivity's start-up permission request may come first among the started activities.
        val picker = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Answers the picker with the file's URI as if the user had chosen it.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitForTag("guild-wallpaper-save")
        compose.onNodeWithTag("guild-wallpaper-preview").assertExists()
        // Nothing is stored on the server yet: only the preview exists until save is tapped.
        assertNull(wallpaperHash())
        compose.onNodeWithTag("guild-wallpaper-save").performScrollTo().performClick()
        compose.waitUntilLooped { wallpaperHash() != null }
        waitForTag("guild-wallpaper-remove")
        compose.onNodeWithTag("guild-wallpaper-remove").performScrollTo().performClick()
        // Removal takes a second tap on the confirm button.
        compose.onNodeWithTag("guild-wallpaper-confirm-remove").performClick()
        compose.waitUntilLooped { wallpaperHash() == null }

        // The dialog ignores its close button while busy: it is tapped once the removal's reply is in.
        compose.waitUntilLooped { compose.onAllNodes(hasTestTag("guild-wallpaper-choose") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Закрыть").onFirst().performClick()
        waitGone("guild-name")

        // Ann, a member of Chess, leaves it from its dialog; the workspace drops it. Joining selects
        // Chess, which leaves the hub: wait for that before going back to it.
        compose.runOnIdle { viewModel.joinServer(fixture.inviteCode) }
        viewModel.awaitState { s -> s.selectedGuildId == fixture.chessId && s.guildChannels.isNotEmpty() }
        compose.onNodeWithTag("navigation-home").performClick()
        openAdmin(fixture.chessId)
        // As a plain member she gets no rename save button.
        compose.onNodeWithTag("guild-name-save").assertDoesNotExist()
        compose.onNodeWithTag("guild-leave").performScrollTo().performClick()
        compose.onNodeWithTag("guild-confirm").performClick()
        // Leaving drops Chess from the guild list and clears the selection.
        viewModel.awaitState { s -> s.guilds.none { it.id == fixture.chessId } && s.selectedGuildId == null }
        waitGone("guild-name")
    }

    @Test
    fun ownerVisitsTheChannelsAndMembersTabs() {
        // The topic is set directly in the stub, under its lock, before sign-in, so the first
        // fetch already carries it.
        synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.newsId).props.put("topic", "Weekly") }
        signIn()
        openAdmin(fixture.guildId)
        // The test screen is small: the list composes only the rows in view, so it scrolls to them.
        compose.onNodeWithText("Каналы").performClick()
        // The news channel's topic is erased in its editor and saved: the server clears it.
        compose.onNodeWithTag("guild-admin-list").performScrollToNode(hasText("news"))
        // Picks the edit button that sits beside the news row, not those of the other channels.
        compose.onNode(hasText(l10n("Изменить")) and hasAnySibling(hasText("news"))).performScrollTo().performClick()
        // The topic field is found as the editable node showing Weekly.
        compose.onNode(hasText("Weekly") and hasSetTextAction()).performTextClearance()
        compose.onNodeWithText(l10n("Сохранить")).performClick()
        // isNull is true when the stored topic is missing or JSON null, so either counts as
        // cleared.
        compose.waitUntilLooped { synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.newsId).props.isNull("topic") } }
        compose.onNodeWithText("Участники").performScrollTo().performClick()
        // Scrolling to a row containing Ann shows that the members tab lists her.
        compose.onNodeWithTag("guild-admin-list").performScrollToNode(hasText("Ann", substring = true))
    }

    private fun openAdmin(guildId: String) {
        // Matches the settings icon only inside the given guild's home row, so other guilds' icons
        // are not hit.
        val settings = hasContentDescription("Настройки сервера") and hasAnyAncestor(hasTestTag("home-guild-$guildId"))
        compose.waitUntil(10_000) { compose.onAllNodes(settings, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(settings, useUnmergedTree = true).performClick()
        // The guild-name field appearing marks the dialog as open.
        waitForTag("guild-name")
    }

    private fun waitGone(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    private fun wallpaperHash(): String? = synchronized(fixture.stub.state.lock) {
        // optString gives an empty string for a missing key and the text null for a JSON null, so
        // both read as no wallpaper.
        fixture.stub.state.guilds.getValue(fixture.guildId).props.optString("wallpaper").takeUnless { it.isEmpty() || it == "null" }
    }
}
