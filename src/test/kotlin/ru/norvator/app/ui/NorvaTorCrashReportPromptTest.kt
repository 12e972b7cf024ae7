package ru.norvator.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.MainActivity
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.runtime.NorvaTorCrashReporter

@RunWith(RobolectricTestRunner::class)
class NorvaTorCrashReportPromptTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The crash of an earlier run: the reporter writes its report (its handler would end the JVM). */
    private val crash = object : ExternalResource() {
        override fun before() {
            NorvaTorCrashReporter.install(ApplicationProvider.getApplicationContext())
            NorvaTorCrashReporter::class.java.getDeclaredMethod("writeCrashReport", Thread::class.java, Throwable::class.java)
                .apply { isAccessible = true }
                .invoke(NorvaTorCrashReporter, Thread.currentThread(), IllegalStateException("boom"))
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(crash).around(compose)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPendingCrashReportIsOfferedAndSent() {
        // The first Compose test of a fresh JVM can take a while to draw.
        compose.waitUntilLooped(30_000) { compose.onAllNodes(hasTestTag("crash-report-prompt")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("crash-report-send").performClick()
        val sent = { synchronized(fixture.stub.state.lock) { fixture.stub.state.crashReports.toList() } }
        // The prompt closes once the report has reached the server (not only while its dialog is briefly out of the tree).
        compose.waitUntilLooped { sent().isNotEmpty() && compose.onAllNodes(hasTestTag("crash-report-prompt")).fetchSemanticsNodes().isEmpty() }

        assertEquals("java.lang.IllegalStateException", sent().single().getString("exception_type"))
        assertTrue(NorvaTorCrashReporter.pendingReports().isEmpty())

        // Signed in, the hub says so as a notice, not in the error red, until the user opens a server.
        val viewModel = compose.activity.application.norvaTorViewModel
        compose.runOnIdle { fixture.signIn(viewModel) }
        compose.waitUntilLooped { compose.onAllNodes(hasTestTag("home-feedback")).fetchSemanticsNodes().isNotEmpty() }
        val root = compose.activity.window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnIdle { root.draw(Canvas(image)) }
        val notice = compose.onNodeWithTag("home-feedback").fetchSemanticsNode().boundsInWindow
        assertTrue((notice.left.toInt() until notice.right.toInt()).none { x -> (notice.top.toInt() until notice.bottom.toInt()).any { y -> image.getPixel(x, y).let { Color.red(it) - Color.green(it) > 100 } } })
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        compose.waitUntilLooped { viewModel.uiState.value.updateFeedbackMessage == null }
    }
}
