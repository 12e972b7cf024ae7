package ru.norvator.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorPeopleUiTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun openBobsProfile() {
        compose.onNodeWithTag("home-hub").performScrollToNode(hasTestTag("home-friend-${fixture.bobId}"))
        openBobsProfile()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addFriendShowsTheServersErrorAndAFriendsProfileOpensTheChatAndBlocksAfterConfirmation() {
        runBlocking {
            fixture.api.sendFriendRequest(fixture.bobToken, fixture.annId)
            fixture.api.acceptFriendRequest(fixture.annToken, fixture.bobId)
        }
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor("home-hub")
        compose.waitUntil(10_000) { viewModel.uiState.value.relationships.isNotEmpty() }

        compose.onNodeWithTag("home-hub").performScrollToNode(hasTestTag("home-friend-${fixture.bobId}"))
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithTag("add-friend-input").performTextInput("nobody#9999")
        compose.onNodeWithTag("add-friend-submit").performClick()
        waitForText("No user with that name")
        compose.onNodeWithText("Отмена").performClick()

        openBobsProfile()
        waitFor("friend-profile-message")
        compose.onNodeWithTag("friend-profile-message").performClick()
        waitForText("hi bob")
        compose.onNodeWithTag("dm-close").performClick()

        openBobsProfile()
        waitFor("friend-profile")
        compose.onNodeWithText("Заблокировать").performClick()
        compose.onAllNodes(hasText("Заблокировать") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { viewModel.uiState.value.relationships.any { it.userId == fixture.bobId && it.isBlocked } }
    }
}
