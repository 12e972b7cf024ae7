/*
 * A callback that accepts a voice participant and does nothing with it.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorVoiceParticipant

private val NorvaTorActiveVoiceChannelScreenLambda1: (NorvaTorVoiceParticipant) -> Unit = { _ -> }
