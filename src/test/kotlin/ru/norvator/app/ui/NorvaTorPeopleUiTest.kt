/*
 * Compose UI tests on MainActivity that drive people features through the screen. They cover
 * adding and blocking a friend from a profile, creating, renaming and extending groups, approving
 * a desktop sign-in by QR code, filtering contacts and working through the notifications inbox.
 * Each test seeds extra users or relationships through the fixture's API, then signs in through
 * the application's shared view model. Waits poll either the semantics tree or the view-model
 * state; the state polls use waitUntilLooped so work posted to the main looper after IO can run.
 */
package ru.norvator.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertCountEquals
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import ru.norvator.app.data.MainTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.MainActivity
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.createGroupConversation
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorPeopleUiTest {
    /**
     * Not a rule on its own: it joins the chain below so its order relative to the activity is
     * fixed.
     */
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The fixture is the outer rule, so the stub and seed data exist before the activity launches
     * and the stub closes only after the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    /**
     * A getter, because the activity exists only once the compose rule has launched it.
     */
    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Polls the semantics tree for the tag for up to 10 seconds; unlike waitUntilLooped it does
     * not idle the main looper.
     */
    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The friend sends Ann a request and Ann accepts it through the API before sign-in, so the
     * friendship is already on the server when the UI loads.
     */
    private fun befriend(token: String, userId: String) = runBlocking {
        fixture.api.sendFriendRequest(token, fixture.annId)
        fixture.api.acceptFriendRequest(fixture.annToken, userId)
    }

    /**
     * After the home hub shows, it waits until exactly the expected number of relationships are
     * friends, so friend rows exist before the test clicks them.
     */
    private fun signIn(friends: Int) {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor("home-hub")
        compose.waitUntilLooped { viewModel.uiState.value.relationships.count { it.isFriend } == friends }
    }

    /**
     * The friend row may be off screen in the hub, so it is scrolled into view before the click.
     */
    private fun openBobsProfile() {
        compose.onNodeWithTag("home-hub").performScrollToNode(hasTestTag("home-friend-${fixture.bobId}"))
        compose.onNodeWithTag("home-friend-${fixture.bobId}").performClick()
    }

    @Test
    fun addFriendShowsTheServersErrorAndAFriendsProfileOpensTheChatAndBlocksAfterConfirmation() {
        befriend(fixture.bobToken, fixture.bobId)
        signIn(friends = 1)

        compose.onNodeWithTag("home-hub").performScrollToNode(hasText("Друзья"))
        // Several nodes read "Добавить"; the first one beside the "Друзья" heading is the one that
        // opens the add-friend input.
        compose.onAllNodes(hasText("Добавить") and hasAnySibling(hasText("Друзья"))).onFirst().performClick()
        compose.onNodeWithTag("add-friend-input").performTextInput("nobody#9999")
        compose.onNodeWithTag("add-friend-submit").performClick()
        waitForText("No user with that name")
        // Cancelling closes the dialog so the hub is usable for the profile steps.
        compose.onNodeWithText("Отмена").performClick()

        openBobsProfile()
        waitFor("friend-profile-message")
        compose.onNodeWithTag("friend-profile-message").performClick()
        // The seeded "hi bob" message shows that the profile's message button opened the existing
        // DM.
        waitForText("hi bob")
        compose.onNodeWithTag("dm-close").performClick()

        openBobsProfile()
        waitFor("friend-profile")
        compose.onNodeWithText("Заблокировать").performClick()
        // The first click asks for confirmation; the confirming button has the same label, so the
        // last clickable node with that text is taken.
        compose.onAllNodes(hasText("Заблокировать") and hasClickAction()).onLast().performClick()
        // Blocking is asynchronous; the state check confirms Bob ended up blocked.
        compose.waitUntilLooped { viewModel.uiState.value.relationships.any { it.userId == fixture.bobId && it.isBlocked } }
    }

    @Test
    fun aGroupWithBobIsCreatedRenamedAndGainsAMember() {
        val cat = runBlocking { fixture.api.register(NorvaTorRegisterRequest("cat@example.org", "cat", "Cat", "tuna fish", "1990-01-01", null, true)) }
        befriend(fixture.bobToken, fixture.bobId)
        befriend(cat.token, cat.userId)
        signIn(friends = 2)
        // group() reads the state afresh on each call and returns the first DM channel of type 3,
        // or null if none has arrived yet.
        fun group() = viewModel.uiState.value.dmChannels.firstOrNull { it.type == 3 }

        compose.onNodeWithTag("home-create-group").performClick()
        // Limiting the match to nodes inside a dialog keeps Bob's rows elsewhere on the hub from
        // being picked.
        compose.onAllNodes(hasText("Bob") and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
        compose.onNodeWithText("Открыть или создать").performClick()
        // Waits until a type-3 channel exists and is the selected one, then for its conversation
        // screen.
        compose.waitUntilLooped { group() != null && viewModel.uiState.value.selectedChannelId == group()?.id }
        waitFor("dm-conversation")

        compose.onNodeWithContentDescription("Действия канала").performClick()
        compose.onNodeWithTag("manage-group").performClick()
        // onNode needs exactly one match, so the manage dialog must hold a single editable text
        // field, the one that takes the new name.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Readers")
        compose.onNodeWithText("Сохранить название").performClick()
        compose.waitUntilLooped { group()?.name == "Readers" }

        // The dialog's scrollable member list; the "+ Cat" row may be below the visible part,
        // hence the scroll.
        val members = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()))
        members.performScrollToNode(hasText("+ Cat"))
        // The gateway may bring the new name before the rename's reply; the dialog's buttons wait for that reply.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("+ Cat") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("+ Cat").performClick()
        // Cat's addition is confirmed in the view model first, then the stored group is read under
        // the stub lock to check the name and all three recipients.
        compose.waitUntilLooped { group()?.recipients?.any { it.id == cat.userId } == true }
        val groupId = group()!!.id
        val stored = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(groupId) }
        assertEquals("Readers", stored.props.optString("name"))
        assertEquals(setOf(fixture.annId, fixture.bobId, cat.userId), stored.recipients.toSet())
    }

    @Test
    fun openOrCreateOpensTheGroupOfTheSameMembersAndForceMakesANewOne() {
        befriend(fixture.bobToken, fixture.bobId)
        // A group with only Ann and Bob is made through the API before sign-in, so "Открыть или
        // создать" has an existing group to find.
        val existing = runBlocking { fixture.api.createGroupConversation(fixture.annToken, listOf(fixture.bobId), forceNewGroup = true) }
        signIn(friends = 1)
        // Opens the create-group dialog and picks Bob. With force, it ticks the toggle beside
        // "Создать новую группу" and confirms with "Создать группу"; otherwise it confirms with
        // "Открыть или создать".
        fun createWithBob(force: Boolean) {
            compose.onNodeWithTag("home-hub").performScrollToNode(hasTestTag("home-create-group"))
            compose.onNodeWithTag("home-create-group").performClick()
            compose.onAllNodes(hasText("Bob") and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
            if (force) compose.onNode(isToggleable() and hasAnySibling(hasText("Создать новую группу"))).performClick()
            compose.onNode(hasText(if (force) "Создать группу" else "Открыть или создать") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        }
        createWithBob(force = false)
        // Without force, the dialog opens the existing group instead of making another.
        compose.waitUntilLooped { viewModel.uiState.value.selectedChannelId == existing.id }
        // Closing the conversation brings back the hub so the create-group entry can be reached
        // again.
        compose.onNodeWithTag("dm-close").performClick()
        createWithBob(force = true)
        // With force, a second group of the same members appears in the view model, and the stub
        // must also hold exactly two groups.
        compose.waitUntilLooped { viewModel.uiState.value.dmChannels.count { it.type == 3 } == 2 }
        assertEquals(2, synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.values.count { it.type == 3 } })
    }

    @Test
    fun aDesktopSignInIsApprovedByScanningItsQrCodeOnTheYouPane() {
        signIn(friends = 0)
        // createQrLogin adds a pending login request to the stub; its id goes into the login link
        // the scanner hands back.
        val request = fixture.stub.createQrLogin()
        // The test sets the scanner's scannedValue to that link and clears it again at the end.
        GmsBarcodeScanning.scannedValue = "norvator://login?request=$request"
        compose.runOnIdle { viewModel.selectMainTab(MainTab.You) }
        compose.onNodeWithText("Войти на компьютере").performScrollTo().performClick()
        waitForText("Вход на компьютере")
        compose.onNodeWithText("Войти").performClick()
        // Approval is read from the stub's qrLogins entry for this request, whose status must
        // become "approved".
        compose.waitUntilLooped { synchronized(fixture.stub.state.lock) { fixture.stub.state.qrLogins.getValue(request).optString("status") } == "approved" }
        GmsBarcodeScanning.scannedValue = null
    }

    @Test
    fun theContactsListFiltersBySearchAndOpensAProfile() {
        befriend(fixture.bobToken, fixture.bobId)
        signIn(friends = 1)
        compose.runOnIdle { viewModel.selectMainTab(MainTab.You) }
        compose.onNodeWithTag("profile-contacts").performScrollTo().performClick()
        // "zz" matches no contact, so no Bob row remains in the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("zz")
        compose.onAllNodes(hasText("Bob") and hasAnyAncestor(isDialog())).assertCountEquals(0)
        // Replacing the text with "@bo", an at sign followed by the start of Bob's username,
        // brings his row back.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("@bo")
        compose.onNode(hasText("Bob") and hasAnyAncestor(isDialog())).performClick()
        waitFor("friend-profile")
        assertEquals(fixture.bobId, viewModel.uiState.value.selectedFriendUserId)
    }

    @Test
    fun theInboxShowsMentionsWithShowMoreAFriendRequestAndANewFriend() {
        val cat = runBlocking { fixture.api.register(NorvaTorRegisterRequest("cat@example.org", "cat", "Cat", "tuna fish", "1990-01-01", null, true)) }
        runBlocking {
            // Ann posts 51 messages mentioning herself. The two-digit suffix (m00 to m50) makes
            // each number a unique substring, so the oldest and newest can be found.
            for (i in 0..50) fixture.api.sendMessage(fixture.annToken, fixture.generalId, "ping <@${fixture.annId}> m${"%02d".format(i)}", currentUserId = fixture.annId)
            // Bob's request reaches Ann as incoming, which gives the "Принять" button; Ann's own
            // request to Cat is accepted by Cat after sign-in, producing the new-friend entry.
            fixture.api.sendFriendRequest(fixture.bobToken, fixture.annId)
            fixture.api.sendFriendRequest(fixture.annToken, cat.userId)
        }
        signIn(friends = 0)
        compose.runOnIdle { viewModel.selectMainTab(MainTab.Notifications) }
        waitForText("Принять")
        // m50 is the last mention sent and must show before any "Показать ещё" click.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("m50", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { fixture.api.acceptFriendRequest(cat.token, fixture.annId) }
        // The scrollable list inside the node tagged notifications.
        val inbox = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("notifications")))
        // The new friend's entry follows the first page of mentions.
        compose.waitUntil(10_000) { runCatching { inbox.performScrollToNode(hasText("теперь вы друзья")) }.isSuccess }
        inbox.performScrollToNode(hasText("Показать ещё"))
        // Showing more must bring in m00, the first mention sent, and then the button disappears
        // because nothing more remains.
        compose.onNodeWithText("Показать ещё").performClick()
        inbox.performScrollToNode(hasText("m00", substring = true))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Показать ещё")).fetchSemanticsNodes().isEmpty() }

        // Back at the top is Bob's request, whose acceptance must turn him into a friend in the
        // state.
        inbox.performScrollToIndex(0)
        compose.onNodeWithText("Принять").performClick()
        compose.waitUntilLooped { viewModel.uiState.value.relationships.any { it.userId == fixture.bobId && it.isFriend } }
    }
}
