/*
 * Keeps a per-session text log of tagged events and, on an uncaught exception, writes a JSON crash
 * report into a pending folder under the app's files directory. install must run first: it stores
 * the application context, truncates the session log and puts a default exception handler in front
 * of whichever handler existed when the object was initialized. log appends to the session log
 * under a shared lock and trims it when it grows too large, and the crash handler copies the log's
 * last lines into the report as breadcrumbs. pendingReports, readPendingReport and
 * deletePendingReport let later code list, load and remove saved reports.
 */
package ru.norvator.app.runtime

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

private const val crashDirectoryName = "crash-reports"

private const val pendingDirectoryName = "pending"

private const val sessionLogFileName = "session-events.log"

/**
 * Above this size the log is cut down to its last sessionLogTailBytes, so between trims it grows
 * from about 192 KiB back toward 256 KiB.
 */
private const val maxSessionLogBytes = 256 * 1024

private const val sessionLogTailBytes = 192 * 1024

private const val maxBreadcrumbLines = 400

object NorvaTorCrashReporter {
    /**
     * Guards handler registration so that repeated install calls register the handler only once.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Serializes appends, truncation and trimming of the session log across threads.
     */
    private val fileLock = Any()
    /**
     * Captured when the object initializes, before install replaces the default handler, so that
     * crashes can still be passed on to it.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var sessionId: String = UUID.randomUUID().toString()

    fun install(context: Context) {
        // Every call refreshes the context and starts a new session, even when the handler is
        // already registered.
        appContext = context.applicationContext
        startNewSession(context.applicationContext)
        if (!installed.compareAndSet(false, true)) {
            log("runtime", "Crash reporter already installed for session $sessionId")
            return
        }

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                writeCrashReport(thread, throwable)
            }
            // With no earlier handler, the process is killed directly so that it does not keep
            // running after an uncaught exception.
            previousHandler?.uncaughtException(thread, throwable) ?: run {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
        log("runtime", "Crash reporter installed")
    }

    fun log(tag: String, message: String) {
        // Messages sent before install sets a context are dropped without notice, and write errors
        // are swallowed too.
        val context = appContext ?: return
        val line = "${Instant.now()} [$tag] $message"
        synchronized(fileLock) {
            runCatching {
                val logFile = sessionLogFile(context)
                logFile.parentFile?.mkdirs()
                logFile.appendText(line + "\n", Charsets.UTF_8)
                trimSessionLogIfNeeded(logFile)
            }
        }
    }

    fun pendingReports(): List<PendingCrashReport> {
        val context = appContext ?: return emptyList()
        val directory = pendingDirectory(context)
        if (!directory.exists()) return emptyList()
        // Reports come back newest first by modification time; files that fail to parse are
        // skipped but stay on disk.
        return directory.listFiles { file ->
            file.isFile && file.extension.equals("json", ignoreCase = true)
        }.orEmpty().sortedByDescending { it.lastModified() }.mapNotNull(::parsePendingReport)
    }

    fun readPendingReport(report: PendingCrashReport): JSONObject? {
        // Returns null when the file is gone or no longer holds valid JSON.
        return runCatching { JSONObject(report.file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    fun deletePendingReport(report: PendingCrashReport) {
        // Deletion errors are ignored, so a report whose delete fails is still listed afterwards.
        runCatching { report.file.delete() }
    }

    private fun startNewSession(context: Context) {
        sessionId = UUID.randomUUID().toString()
        synchronized(fileLock) {
            runCatching {
                crashDirectory(context).mkdirs()
                // Truncating the log limits breadcrumbs to the current session.
                sessionLogFile(context).writeText("", Charsets.UTF_8)
            }
        }
        log("runtime", "Session started: $sessionId")
    }

    private fun writeCrashReport(thread: Thread, throwable: Throwable) {
        val context = appContext ?: return
        // This is logged before the breadcrumbs are read, so the crash line itself becomes their
        // last entry.
        log("crash", "Uncaught exception on ${thread.name}: ${throwable.javaClass.name}: ${throwable.message.orEmpty()}")
        val packageInfo = readPackageInfo(context)
        val reportId = UUID.randomUUID().toString()
        val occurredAt = Instant.now().toString()
        val breadcrumbs = readSessionBreadcrumbs(context)
        val payload = JSONObject()
            .put("platform", "android")
            .put("report_id", reportId)
            .put("occurred_at", occurredAt)
            .put("session_id", sessionId)
            .put("app_version_name", packageInfo.versionName ?: "unknown")
            .put("app_version_code", packageVersionCode(packageInfo))
            .put("package_name", context.packageName)
            .put("thread_name", thread.name)
            .put("exception_type", throwable.javaClass.name)
            .put("exception_message", throwable.message ?: JSONObject.NULL)
            .put("stacktrace", stackTraceString(throwable))
            .put("user_id", readStoredUserId(context) ?: JSONObject.NULL)
            .put(
                "device",
                JSONObject()
                    .put("manufacturer", Build.MANUFACTURER ?: JSONObject.NULL)
                    .put("brand", Build.BRAND ?: JSONObject.NULL)
                    .put("model", Build.MODEL ?: JSONObject.NULL)
                    .put("device", Build.DEVICE ?: JSONObject.NULL)
                    .put("product", Build.PRODUCT ?: JSONObject.NULL)
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("release", Build.VERSION.RELEASE ?: JSONObject.NULL),
            )
            .put("breadcrumbs", JSONArray(breadcrumbs))

        // Colons from the ISO-8601 instant become hyphens, and the random id keeps apart two
        // crashes recorded at the same instant.
        val file = pendingDirectory(context)
            .resolve("${occurredAt.replace(":", "-")}-$reportId.json")
        file.parentFile?.mkdirs()
        file.writeText(payload.toString(2), Charsets.UTF_8)
    }

    private fun parsePendingReport(file: java.io.File): PendingCrashReport? {
        // Any read or JSON error yields null; missing or blank fields fall back to the file name,
        // the modification time, "unknown" or 0.
        return runCatching {
            val payload = JSONObject(file.readText(Charsets.UTF_8))
            PendingCrashReport(
                file = file,
                reportId = payload.optString("report_id").ifBlank { file.nameWithoutExtension },
                occurredAt = payload.optString("occurred_at").ifBlank { Instant.ofEpochMilli(file.lastModified()).toString() },
                exceptionType = payload.optString("exception_type").ifBlank { "unknown" },
                exceptionMessage = if (payload.isNull("exception_message")) null else payload.optString("exception_message").ifBlank { null },
                appVersionName = payload.optString("app_version_name").ifBlank { "unknown" },
                appVersionCode = payload.optInt("app_version_code", 0),
            )
        }.getOrNull()
    }

    private fun readSessionBreadcrumbs(context: Context): List<String> {
        val logFile = sessionLogFile(context)
        if (!logFile.exists()) return emptyList()
        return runCatching {
            // Keeps at most the last 400 non-blank lines; a read failure gives an empty list
            // instead of failing the report.
            logFile.readLines(Charsets.UTF_8)
                .filter { it.isNotBlank() }
                .takeLast(maxBreadcrumbLines)
        }.getOrDefault(emptyList())
    }

    private fun trimSessionLogIfNeeded(logFile: java.io.File) {
        if (!logFile.exists()) return
        if (logFile.length() <= maxSessionLogBytes) return
        val bytes = logFile.readBytes()
        // Example: a 300000-byte file keeps the bytes from offset 103392 on, which are the last
        // 196608.
        val tail = bytes.copyOfRange((bytes.size - sessionLogTailBytes).coerceAtLeast(0), bytes.size)
        val header = String(tail, Charsets.UTF_8)
        // The cut can land mid-line or inside a multi-byte character, so everything up to the
        // first newline is dropped; if there is no newline, the whole tail is kept.
        val normalized = header.substringAfter('\n', header)
        logFile.writeText(normalized, Charsets.UTF_8)
    }

    private fun readStoredUserId(context: Context): String? {
        val prefs = context.getSharedPreferences("norvator-session", Context.MODE_PRIVATE)
        // A blank stored id counts as absent, so the report records a JSON null for it.
        return prefs.getString("user_id", null)?.takeIf { it.isNotBlank() }
    }

    private fun stackTraceString(throwable: Throwable): String {
        val writer = StringWriter()
        PrintWriter(writer).use { printer -> throwable.printStackTrace(printer) }
        return writer.toString()
    }

    private fun readPackageInfo(context: Context): PackageInfo {
        // API 33 and later take the flags object, while older releases use the deprecated int
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    private fun packageVersionCode(packageInfo: PackageInfo): Long {
        // longVersionCode exists from API 28; earlier releases only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Reports go in filesDir/crash-reports/pending, and the session log is
     * filesDir/crash-reports/session-events.log.
     */
    private fun crashDirectory(context: Context): java.io.File =
        context.filesDir.resolve(crashDirectoryName)

    private fun pendingDirectory(context: Context): java.io.File =
        crashDirectory(context).resolve(pendingDirectoryName)

    private fun sessionLogFile(context: Context): java.io.File =
        crashDirectory(context).resolve(sessionLogFileName)
}
