package ru.norvator.app.ui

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
import ru.norvator.app.MainActivity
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
    fun aPendingCrashReportIsOfferedAndSent() {
        compose.waitUntilLooped { compose.onAllNodes(hasTestTag("crash-report-prompt")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("crash-report-send").performClick()
        val sent = { synchronized(fixture.stub.state.lock) { fixture.stub.state.crashReports.toList() } }
        // The prompt closes once the report has reached the server (not only while its dialog is briefly out of the tree).
        compose.waitUntilLooped { sent().isNotEmpty() && compose.onAllNodes(hasTestTag("crash-report-prompt")).fetchSemanticsNodes().isEmpty() }

        assertEquals("java.lang.IllegalStateException", sent().single().getString("exception_type"))
        assertTrue(NorvaTorCrashReporter.pendingReports().isEmpty())
    }
}
