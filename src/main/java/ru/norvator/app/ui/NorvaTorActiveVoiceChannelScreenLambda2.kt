/*
 * A callback that takes no arguments and has an empty body.
 */
package ru.norvator.app.ui

private val NorvaTorActiveVoiceChannelScreenLambda2: () -> Unit = {}
