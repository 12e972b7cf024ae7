/*
 * Another argument-free callback whose empty body makes every call a no-op.
 */
package ru.norvator.app.ui

private val NorvaTorActiveVoiceChannelScreenLambda4: () -> Unit = {}
