/*
 * No-argument callback that does nothing and returns Unit when invoked.
 */
package ru.norvator.app.ui

private object DiscordShellNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}
