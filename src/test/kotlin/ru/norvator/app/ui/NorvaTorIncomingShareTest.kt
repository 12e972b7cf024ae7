/*
 * Launches the main activity with an ACTION_SEND intent carrying text and a file from a test
 * content provider, as another app's share would, and checks that both end up in one message in
 * the chosen channel. The user is signed in through the view model before launch, the share target
 * is picked in the UI, and the stub's stored messages confirm the send.
 */
package ru.norvator.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NorvaTorIncomingShareTest {
    private val fixture = NorvaTorNavigationFixture()
    /**
     * An empty compose rule, because the activity is started later by ActivityScenario with the
     * share intent rather than by the rule.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits for start-up to finish before signing in, then until a current user is set, so the
     * launched activity starts signed in.
     */
    private fun signedIn(): NorvaTorViewModel = app.norvaTorViewModel.apply {
        awaitState { !it.bootstrapping }
        fixture.signIn(this)
        awaitState { it.currentUser != null }
    }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Copies the general channel's messages under the stub's lock so the list can be read outside
     * it.
     */
    private fun general() = synchronized(fixture.stub.state.lock) { fixture.stub.state.channels.getValue(fixture.generalId).messages.toList() }

    @Test
    fun textAndAFileSharedFromAnotherAppGoToTheChosenChannel() {
        // Registers the test provider under the test.files authority so the stream URI below can
        // be opened.
        Robolectric.setupContentProvider(TestFilesProvider::class.java, "test.files")
        val viewModel = signedIn()
        // Targets MainActivity explicitly as plain text with the text extra and a stream URI from
        // the test provider, granting read access to that URI.
        val share = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "look at this")
            .putExtra(Intent.EXTRA_STREAM, TestFilesProvider.file("recipe.txt", "flour, water"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // use closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(share).use {
            // The share screen lists the file's name before any target is picked.
            waitFor(hasText("recipe.txt", substring = true))
            compose.onNodeWithText("BC").performClick()
            waitFor(hasTestTag("share-target-#general"))
            compose.onNodeWithTag("share-target-#general").performClick()
            // Picking the channel selects it and moves the shared text and file into its composer.
            viewModel.awaitState { it.selectedChannelId == fixture.generalId && it.composerText == "look at this" && it.attachments.size == 1 }

            // The channel opens with the prepared composer: its own send button sends text and file.
            waitFor(hasTestTag("composer-input") and hasText("look at this"))
            compose.onNodeWithTag("composer-send").performClick()
            // The send adds one message to the channel's existing one.
            compose.waitUntilLooped { general().size == 2 }
            val sent = general().last()
            assertEquals("look at this", sent.content)
            assertEquals("recipe.txt", sent.attachments.getJSONObject(0).getString("filename"))
        }
    }
}
