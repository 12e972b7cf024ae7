/*
 * Declares a file-private, parameterless lambda that does nothing when invoked.
 */
package ru.norvator.app.ui

private val MessageComposerEmptyAction1: () -> Unit = {}
