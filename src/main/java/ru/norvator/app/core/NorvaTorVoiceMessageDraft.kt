/*
 * Holds a recorded voice message file, its duration in seconds and an optional waveform string.
 */
package ru.norvator.app.core

import java.io.File

data class NorvaTorVoiceMessageDraft(
  val file: File,
  val durationSeconds: Int,
  val waveform: String?,
)
