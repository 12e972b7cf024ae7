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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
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

    @Test
    fun aLongPressOpensTheActionsSheetAndPins() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        waitFor(hasText("hello general"))
        val id = viewModel.uiState.value.messages.single().id
        compose.onNodeWithTag("message-$id").performTouchInput { longClick() }
        compose.waitForIdle()
        println("DIAG selected=" + viewModel.uiState.value.selectedMessageId)
        compose.onRoot().printToLog("DIAG")
        println("DIAG roots=" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size)
        waitFor(hasTestTag("message-actions"))
        compose.onNode(hasText(l10n("Закрепить"))).performClick()
        waitFor(hasTestTag("message-pinned-$id"))
    }
}
