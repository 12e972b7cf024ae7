/*
 * Checks that an uncaught exception passed to the reporter's installed handler becomes one pending
 * report carrying the exception's type, message and breadcrumbs, and that deleting it leaves no
 * pending reports. A no-op default handler is set before install so the call forwarded by the
 * reporter returns quietly. Reports left by earlier runs are deleted before the crash so that
 * single() sees only this one.
 */
package ru.norvator.app.runtime

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorCrashReporterTest {
    @Test
    fun crashIsKeptAsPendingReportWithBreadcrumbsUntilDeleted() {
        // The reporter forwards to the handler it found first; without one it would end the JVM.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        NorvaTorCrashReporter.install(ApplicationProvider.getApplicationContext())
        NorvaTorCrashReporter.log("test", "opened channel")
        NorvaTorCrashReporter.pendingReports().forEach(NorvaTorCrashReporter::deletePendingReport)

        // After install, the default handler is the reporter's, so calling it directly acts as a
        // thread dying of this exception.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val report = NorvaTorCrashReporter.pendingReports().single()
        assertEquals("java.lang.IllegalStateException", report.exceptionType)
        assertEquals("boom", report.exceptionMessage)
        val breadcrumbs = NorvaTorCrashReporter.readPendingReport(report)!!.getJSONArray("breadcrumbs")
        val lines = (0 until breadcrumbs.length()).map(breadcrumbs::getString)
        assertTrue(lines.any { it.endsWith("[test] opened channel") })
        // The crash itself adds the last breadcrumb, after the one logged above.
        assertTrue(lines.last().contains("[crash] Uncaught exception"))

        NorvaTorCrashReporter.deletePendingReport(report)
        assertTrue(NorvaTorCrashReporter.pendingReports().isEmpty())
    }
}
