/*
 * Supplies a private default lambda that always reports false.
 */
package ru.norvator.app.ui

private val LocalNorvaTorExternalNavigationDefault: () -> Boolean = { false }
