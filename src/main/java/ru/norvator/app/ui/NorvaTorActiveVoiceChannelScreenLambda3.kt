/*
 * A second callback with no arguments whose calls have no effect.
 */
package ru.norvator.app.ui

private val NorvaTorActiveVoiceChannelScreenLambda3: () -> Unit = {}
