/*
 * Supplies a private default lambda that always returns zero.
 */
package ru.norvator.app.ui

private val LocalNorvaTorGuildDialogRequestDefault: () -> Int = { 0 }
