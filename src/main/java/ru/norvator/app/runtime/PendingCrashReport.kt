/*
 * Summary of one saved crash report file, with each field parsed or defaulted by
 * NorvaTorCrashReporter.
 */
package ru.norvator.app.runtime

import java.io.File

data class PendingCrashReport(
    val file: File,
    val reportId: String,
    val occurredAt: String,
    val exceptionType: String,
    val exceptionMessage: String?,
    val appVersionName: String,
    val appVersionCode: Int,
)
