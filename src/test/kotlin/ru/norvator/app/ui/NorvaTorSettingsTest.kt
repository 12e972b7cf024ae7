package ru.norvator.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.updates.AppUpdater

@RunWith(RobolectricTestRunner::class)
class NorvaTorSettingsTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.runOnIdle { viewModel.openSettings() }
        waitFor(hasTestTag("settings-pane"))
    }

    @After
    fun reset() {
        AppUpdater.clearDownload(compose.activity.application)
        NorvaTorTranslations.language.value = AppLanguage.Russian
    }

    @Test
    fun appearanceOpensFromTheSettings() {
        openSettings()
        compose.onNodeWithTag("settings-appearance").performClick()
        compose.onNodeWithTag("appearance-scroll").assertExists()
        compose.onNodeWithTag("appearance-back").performClick()
        compose.onNodeWithTag("appearance-scroll").assertDoesNotExist()
    }

}
