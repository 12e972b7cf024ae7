/*
 * Marks a start-to-end span of text with one style and an optional value string.
 */
package ru.norvator.app.ui

data class NorvaTorTextRange(
    val start: Int,
    val end: Int,
    val style: NorvaTorTextStyle,
    val value: String = "",
)
