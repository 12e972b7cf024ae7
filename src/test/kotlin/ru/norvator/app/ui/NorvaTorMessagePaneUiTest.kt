package ru.norvator.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
class NorvaTorMessagePaneUiTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theComposerSendsOnTheImeAction() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        waitFor(hasText("hello general"))

        // The IME action sends; the sent message joins the timeline and the field empties.
        compose.onNodeWithTag("composer-input").performTextInput("from the composer")
        compose.onNodeWithTag("composer-input").performImeAction()
        compose.waitUntil(10_000) { viewModel.uiState.value.messages.size == 2 }
        waitFor(hasText("from the composer") and hasAnyAncestor(hasTestTag("channel-messages")))

        assertEquals(2, viewModel.uiState.value.messages.size)
    }

    private fun openGeneral(): String {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        // The drawer with the server's channels is open over the messages until a channel is picked.
        waitFor(hasTestTag("channel-${fixture.generalId}"))
        compose.onNodeWithTag("channel-${fixture.generalId}").performClick()
        waitFor(hasText("hello general"))
        return viewModel.uiState.value.messages.last().id
    }

    @Test
    fun aLongPressOpensTheActionsSheetAndPins() {
        val id = openGeneral()
        compose.onNodeWithTag("message-$id").performTouchInput { longClick() }
        waitFor(hasTestTag("message-actions"))
        compose.onNode(hasText(l10n("Закрепить"))).performClick()
        waitFor(hasTestTag("message-pinned-$id"))
    }

    @Test
    fun aSwipeToTheLeftReplies() {
        val id = openGeneral()
        compose.onNodeWithTag("message-$id").performTouchInput { swipeLeft() }
        waitFor(hasTestTag("composer-reply"))
        assertEquals(id, viewModel.uiState.value.replyTarget?.messageId)
    }

    @Test
    fun aMessageIsForwardedIntoAnotherChannel() {
        val id = openGeneral()
        compose.onNodeWithTag("message-$id").performTouchInput { longClick() }
        waitFor(hasText(l10n("Переслать")))
        compose.onNode(hasText(l10n("Переслать"))).performClick()
        waitFor(hasTestTag("forward-${fixture.newsId}"))
        compose.onNodeWithTag("forward-${fixture.newsId}").performClick()
        compose.waitUntil(10_000) {
            runBlocking { fixture.api.fetchMessages(fixture.annToken, fixture.newsId, fixture.annId) }.map { it.content }.sorted() == listOf("hello general", "news item")
        }
    }

    @Test
    fun richTextShowsMentionsAndHidesASpoiler() {
        runBlocking { fixture.api.sendMessage(fixture.annToken, fixture.generalId, "**see** <#${fixture.newsId}> ||secret||", currentUserId = fixture.annId) }
        openGeneral()
        // Marks are dropped, the channel mention shows its name and the spoiler stays hidden. (A tap's
        // text offset is not hit-tested under Robolectric, so the reveal is not driven here.)
        waitFor(hasText("see #news ▇▇▇▇▇▇"))
    }

    @Test
    fun theExplorerSearchesTheChannel() {
        openGeneral()
        compose.onNodeWithTag("explorer-open").performClick()
        // The channel's first search finds the server still indexing it.
        waitFor(hasText(tr("Сервер готовит историю для поиска")))
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("channel-explorer"))
        compose.onNode(field).performTextInput("hello")
        compose.onNode(field).performImeAction()
        waitFor(hasText("hello general") and hasAnyAncestor(hasTestTag("channel-explorer")))
        assertEquals(1, viewModel.uiState.value.explorer.total)
    }
}
