/*
 * Callback object taking no arguments whose invocation has no effect.
 */
package ru.norvator.app.ui

private object DiscordShellNoOpSecond : () -> Unit {
    override fun invoke() = Unit
}
